/*
 * Shows the user's vouchers, lets them enter a promo code, and, when started with PAYMENT_MODE
 * set, hands a chosen voucher back to the caller. onCreate wires the views and immediately
 * requests the voucher list. SyncVouchers sends the request, optionally with a code, and
 * VoucherAyncListener handles the reply. That reply either toasts an error or offline message, or
 * flags a rejected code on the input field and replaces voucherList. initAdapter then sorts the
 * list by expiry with expiryComparator and shows it. Tapping a voucher either returns it through
 * validateAndFinish or opens a description dialog.
 */
package com.seldalio.seldalioShared;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.seldalio.adapters.VoucherListAdapter;
import com.seldalio.common.Voucher;
import com.seldalio.communication.AsyncTaskCompleteListener;
import com.seldalio.communication.JsonReqRespHandler;
import com.seldalio.conf.UserInfo;
import com.seldalio.utils.LOG;
import com.seldalio.verbs.Vouchers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class SeldalioSharedVoucher extends FragmentActivity implements View.OnClickListener, AsyncTaskCompleteListener {
    ListView mVoucherList;
    SeldalioSharedSaveCancelView     viewSaveCancelVoucher;
    EditText voucherInput;
    ImageButton fab;
    List<Voucher> voucherList;
    VoucherListAdapter voucherListAdapter;
    private Animation fab_pressed;
    ItemClickListener itemClickListener;
    /**
     * Stays false unless the starting intent carries a PAYMENT_MODE extra, read in onCreate.
     */
    Boolean paymentMode = false;

    public void showVoucherDialog(Voucher selectedVoucher){

        // show is called before setVoucher, so the dialog is already created when it receives the
        // voucher.
        voucherDescDialog voucherDialog = new voucherDescDialog(this, R.style.SeldalioAppCompat_AlertDialog);
        voucherDialog.show();
        voucherDialog.setVoucher(selectedVoucher);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.voucher_select_layout);

        //load the extras
        if( (getIntent().getExtras() != null) && (getIntent().getExtras().containsKey("PAYMENT_MODE")) )
            paymentMode = getIntent().getExtras().getBoolean("PAYMENT_MODE");

        viewSaveCancelVoucher=(SeldalioSharedSaveCancelView)findViewById(R.id.viewSaveCancelVoucher);
        viewSaveCancelVoucher.SetSubTitle(getString(R.string.voucher));
        viewSaveCancelVoucher.SetClickListener(this);

        voucherInput = (EditText)findViewById(R.id.voucherTextInput);

        voucherList = new ArrayList<Voucher>();

        mVoucherList = (ListView) findViewById(R.id.voucherViewList);

        // The list stays hidden until initAdapter finds at least one voucher.
        mVoucherList.setVisibility(View.GONE);

        fab = (ImageButton) findViewById(R.id.fab_vouchers);
        fab.setOnClickListener(this);
        fab_pressed = AnimationUtils.loadAnimation(this, R.anim.abc_popup_enter);

        // Order matters: VoucherAyncListener indexes this array by voucherError minus 2, and it
        // must be filled before SyncVouchers, whose reply reads it.
        errorStrings = new String[]{getString(R.string.incorrect_voucher_code),
                getString(R.string.voucher_already_redeemed), getString(R.string.promotion_expired)};
        // First sync sends no promo code, so the server just returns the user's current vouchers.
        SyncVouchers();
      }

    public void initAdapter(){
        // Sorts in place before the adapter receives the list, so item positions in
        // ItemClickListener match the sorted order.
        Collections.sort(voucherList, new expiryComparator());
        voucherListAdapter = new VoucherListAdapter(this, voucherList);
        mVoucherList.setAdapter(voucherListAdapter);

        // A new listener is attached on every call; the itemClickListener field is not used here.
        mVoucherList.setOnItemClickListener(new ItemClickListener());

        if(voucherList.size()>0) {
            mVoucherList.setVisibility(View.VISIBLE);
        }
    }



    private class VoucherAyncListener implements AsyncTaskCompleteListener{

        @Override
        public void onTaskComplete(String result) {
            LOG.i("BOOKER", "Vouchers: " + result);
            // The raw result goes to the application before any parsing, so this runs even for
            // error or offline replies.
            SeldalioSharedApplication.getInstance().updateVoucherAvailable(result);
            //update list of vouchers
            Vouchers vouchers = new Vouchers();

            Object response = vouchers.response(result);
            if(response == null) {
                LOG.i("BOOKER", "VOUCHER_RESP_NULL");
                return;
            }
            // Error and offline replies return early, leaving the current list and adapter
            // untouched.
            if(vouchers.isErrorObj(response)){
                Toast.makeText(SeldalioSharedVoucher.this,R.string.error_in_connection, Toast.LENGTH_LONG).show();
                return;
            } else if(vouchers.isOfflineObj(response)){
                String offMsg = SeldalioSharedApplication.getInstance().getOfflineMessage();
                // An empty or whitespace-only offline message falls back to the system_offline
                // string.
                if( (offMsg == null) || (offMsg.trim().length() == 0) )
                    offMsg = getString(R.string.system_offline);
                Toast.makeText(SeldalioSharedVoucher.this,offMsg, Toast.LENGTH_LONG).show();
                return;
            }
            try{
                vouchers.resp = (Vouchers.voucherResponse) response;
                // error codes 2..4 map onto errorStrings
                switch(vouchers.resp.voucherError) {
                    case 2:
                    case 3:
                    case 4:
                        // For example, voucherError 3 selects index 1, voucher_already_redeemed,
                        // shown as an error on the code field.
                        voucherInput.setError(errorStrings[vouchers.resp.voucherError - 2]);
                        break;
                    default:
                        break;
                }
                // If the cast above throws, the catch swallows it, voucherList keeps its old
                // contents and initAdapter still redisplays it.
                voucherList = vouchers.resp.vouchers;
                LOG.i("BOOKER", "VOUCHERS SIZE: " + voucherList.size());
            } catch(Exception e){
                //do nothing
            }
            initAdapter();

        }
    }
    JsonReqRespHandler jsonVoucherReqHandler;
    /**
     * Called with no argument to just fetch vouchers, or with one code to redeem it; only the
     * first argument is used.
     */
    public void SyncVouchers(String ... promoCode){
        Vouchers vouchers = new Vouchers();
        if(promoCode.length>0){
            vouchers.req.promoCode = promoCode[0];
            LOG.i("Booker", "Voucher Code: "+vouchers.req.promoCode);
        }
        vouchers.req.userID = UserInfo.getInstance().getUser().userID;
        VoucherAyncListener listener = new VoucherAyncListener();
        // The handler is replaced on every call, and its reply goes to the new
        // VoucherAyncListener, not to this activity's onTaskComplete.
        jsonVoucherReqHandler = new JsonReqRespHandler(listener);
        jsonVoucherReqHandler.sendJSON(this, vouchers, getString(R.string.please_wait_message));
    }

    String errorStrings[];
    @Override
    public void onClick(View v) {
        if(v.getId() ==  R.id.imageButtonBack) {
            validateAndFinish();
        } else if(v.getId()==R.id.fab_vouchers){
            // An empty code field does nothing, so the fab never triggers a request without a
            // code.
            if(voucherInput.getText().toString().length()>0) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                fab.startAnimation(fab_pressed);
                //sync with server with the entered code.
                SyncVouchers(voucherInput.getText().toString());
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        validateAndFinish();
    }

    public void validateAndFinish(Voucher... v) {

        // With a voucher, result code 1 carries its id and its value as a string; without one,
        // result code 0 carries no data.
        if(v.length>0){
            Intent data = new Intent();
            data.putExtra("voucherID", v[0].voucherID);
            data.putExtra("voucherVal", ""+v[0].value);
            setResult(1, data);
            finish();
            return;
        }

            setResult(0);
            finish();

    }

    /**
     * Left empty because voucher replies are delivered to VoucherAyncListener instead.
     */
    @Override
    public void onTaskComplete(String result) {
    }

    private class ItemClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            Voucher selectedVoucher = voucherList.get(position);
            //in payment mode a voucher with a start date is returned to the caller
            if(paymentMode && (!selectedVoucher.validFrom.equals(""))){
                LOG.i("BOOKER", "voucherID clicked = " + selectedVoucher.voucherID);
                validateAndFinish(selectedVoucher);
            } else {
                LOG.i("BOOKER", "voucherID clicked = " + selectedVoucher.voucherID);
                showVoucherDialog(selectedVoucher);
            }
        }
    }

    /**
     * Orders vouchers by expiry, earliest first, after turning each expiry string into a time
     * through getFormattedTime and parsing it with the pattern "HH:mm, dd/MM/yyyy".
     */
    public class expiryComparator implements Comparator<Voucher> {
        @Override
        public int compare(Voucher lhs, Voucher rhs) {
            String v1Exp = lhs.expiresOn;
            String v2Exp = rhs.expiresOn;
            // A Register voucher with no expiry passes the word "Register" to getFormattedTime
            // instead of an empty string.
            if((lhs.expiresOn.length() == 0) && (lhs.voucherType.equals("Register")))
                v1Exp = "Register";
            if((rhs.expiresOn.length() == 0) && (rhs.voucherType.equals("Register")))
                v2Exp = "Register";

            // Stays -1 when either string fails to format or parse, so that pair sorts lhs first.
            int val =-1;
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm, dd/MM/yyyy");
            try {
                Date v1 = sdf.parse(lhs.getFormattedTime(SeldalioSharedVoucher.this.getBaseContext(), v1Exp));
                Date v2 = sdf.parse(rhs.getFormattedTime(SeldalioSharedVoucher.this.getBaseContext(), v2Exp));
                val = v1.compareTo(v2);

            } catch(Exception e){
                LOG.e("BOOKER","Comparator Error: "+e);
            }
            return val;
        }
    }
}
