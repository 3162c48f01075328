/*
 * Lets the user edit the account references of the application's current job in four fixed rows,
 * each with a label and a text field, one row per list entry in order. onCreate reads
 * curJob.references into accRefs and fills the rows. Leaving by the system back key or the
 * header's back image calls setAccRefAndFinish, which writes each field's text back into refValue
 * and puts the list back on the job before the activity finishes.
 */
package com.seldalio.seldalioShared;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldalio.common.References;
import com.seldalio.job.Job;

import java.util.List;

public class SeldalioSharedAccRefActivity extends Activity implements View.OnClickListener {
    /**
     * The three arrays share indexes: row i shows reference i of accRefs.
     */
    TextView[] tvAccRef = new TextView[4];
    EditText[] editAccRef = new EditText[4];
    LinearLayout[] linLayoutAccRef = new LinearLayout[4];

    SeldalioSharedSaveCancelView viewSaveCancelAccRef;
    /**
     * The same list object as curJob.references, so values written into it are also seen through
     * the job.
     */
    List<References> accRefs = null;

    Job curJob = null;

    @Override
    public void onBackPressed() {
        // Back goes through setAccRefAndFinish, so the edits are written back before the activity
        // finishes.
        setAccRefAndFinish();
    }

    @Override
    public void onClick(View v) {
        // Clicks passed on by the save/cancel header arrive here, and only the back image id is
        // handled.
        int Id = v.getId();
        if(Id == R.id.imageButtonBack)
        {
            setAccRefAndFinish();
        }
    }

    private void setAccRefAndFinish(){
        if(accRefs != null)
        {
            int accRefSize = accRefs.size();
            // Copies by position, in the same order onCreate used to fill the rows.
            for(int i = 0; i < accRefSize; i++)
                accRefs.get(i).refValue = editAccRef[i].getText().toString();
        }
        if(curJob != null)
            curJob.references = accRefs;

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.acref);


        viewSaveCancelAccRef = (SeldalioSharedSaveCancelView) findViewById(R.id.viewSaveCancelAccRefs);
        viewSaveCancelAccRef.SetSubTitle(getString(R.string.acc_refs));
        viewSaveCancelAccRef.SetClickListener(this);

        tvAccRef[0] = (TextView) findViewById(R.id.textViewAccRef1);
        tvAccRef[1] = (TextView) findViewById(R.id.textViewAccRef2);
        tvAccRef[2] = (TextView) findViewById(R.id.textViewAccRef3);
        tvAccRef[3] = (TextView) findViewById(R.id.textViewAccRef4);

        editAccRef[0] = (EditText) findViewById(R.id.editAccRef1);
        editAccRef[1] = (EditText) findViewById(R.id.editAccRef2);
        editAccRef[2] = (EditText) findViewById(R.id.editAccRef3);
        editAccRef[3] = (EditText) findViewById(R.id.editAccRef4);

        linLayoutAccRef[0] = (LinearLayout) findViewById(R.id.linLayoutAccRef1);
        linLayoutAccRef[1] = (LinearLayout) findViewById(R.id.linLayoutAccRef2);
        linLayoutAccRef[2] = (LinearLayout) findViewById(R.id.linLayoutAccRef3);
        linLayoutAccRef[3] = (LinearLayout) findViewById(R.id.linLayoutAccRef4);

        curJob = SeldalioSharedApplication.getInstance().currentJob();
        if(curJob != null)
        {
            accRefs = curJob.references;
            if(accRefs != null)
            {
                int accRefSize = accRefs.size();
                for(int i = 0; i < accRefSize; i++){
                    // Each row that has a reference is made visible; the other rows keep their
                    // layout visibility.
                    linLayoutAccRef[i].setVisibility(View.VISIBLE);
                    References r = accRefs.get(i);
                    // Mandatory entries get the mandatory hint, which shows only while the field
                    // is empty.
                    if(r.mandatory)
                        editAccRef[i].setHint(R.string.mandatory);
                    editAccRef[i].setText(r.refValue);
                    tvAccRef[i].setText(r.reference);
                }
            }
        }
    }
}
