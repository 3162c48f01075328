/*
 * Builds an about screen that shows the app version and buttons for phone, email, two websites,
 * terms and conditions, Facebook and Twitter, and hides each button whose value is empty.
 * onCreateView reads the values from string resources and the application singleton, and each
 * button sends its clicks to onClick, which dispatches on the view id. Calls go through
 * callSeldalio, which asks for CALL_PHONE via EasyPermissions. The @AfterPermissionGranted tag
 * with request code 1001 makes EasyPermissions run it again once the grant arrives through
 * onRequestPermissionsResult. The number is kept in phoneNum, which setCustomerPhone fills and
 * callSeldalio reads.
 */
package com.seldalio.seldalioShared;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.seldalio.utils.LOG;

import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class SeldalioSharedAboutFragment extends Fragment implements View.OnClickListener, EasyPermissions.PermissionCallbacks{
    TextView tvVersion;
    Button buttonPhone;
    Button buttonEmail;
    Button buttonSeldalio;
    Button buttonTandC;
    Button buttonWebsite;
    String emailId;
    String phoneNum;
    String seldalioSiteId;
    String websiteId;
    LinearLayout linAboutSocialNet;
    ImageButton ibFaceBook;
    ImageButton ibTwitter;
    /**
     * Request code that ties the permission request, its result and the rerun of callSeldalio
     * together.
     */
    private static final int RC_CALL_PHONE_FOR_ABOUT = 1001;
    @Override
    public void onClick(View v){
        // Each branch matches one button id; clicks from any other view fall through and do
        // nothing.
        int  Id = v.getId();
        if(Id == R.id.buttonAboutSeldalio)
        {
            startWebsite(seldalioSiteId);
        }
        else if(Id == R.id.buttonAboutEmail)
        {
            // Sends the address and the company name as subject to a send-capable app, picked from
            // a chooser with an empty title.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("plain/text");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] {emailId});
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.company_name));
            startActivity(Intent.createChooser(intent, ""));
        }
        else if(Id == R.id.buttonAboutPhone)
        {
            callSeldalio();
        }
        else if(Id == R.id.buttonAboutWebsite)
        {
            startWebsite(websiteId);
        }
        else if(Id == R.id.buttonAboutTandC)
        {
            // The link is read again at click time, not taken from onCreateView.
            String tandcLink = SeldalioSharedApplication.getInstance().termsAndConditionsLink();
            startWebsite(tandcLink);
        }
        else if( Id == R.id.imageButtonAboutFB )
        {
            SeldalioSharedApplication.getInstance().openFaceBook();
        }
        else if( Id == R.id.imageButtonAboutTW )
        {
            SeldalioSharedApplication.getInstance().openTwitter();
        }
    }

    /**
     * Without the permission it only sends the request and returns, and the annotated rerun places
     * the call after the grant. With the permission, a call is made only if the device reports
     * VoIP or telephony support; otherwise nothing happens.
     */
    @AfterPermissionGranted(RC_CALL_PHONE_FOR_ABOUT)
    private void callSeldalio() {
        String[] perms = {Manifest.permission.CALL_PHONE};
        if (EasyPermissions.hasPermissions(getContext(), perms)) {
            // Have permission, do the thing!
            if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_SIP_VOIP) ||
                    getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                try {
                    // Strips spaces and dashes before building the tel: URI, so "01 23-45" becomes
                    // "012345", and the field itself is overwritten. A null number throws here and
                    // the exception is only logged.
                    phoneNum = phoneNum.replaceAll(" ", "").
                            replaceAll("-", "").trim();
                    Intent call = new Intent(Intent.ACTION_CALL);
                    String tel = "tel:" + phoneNum;
                    call.setData(Uri.parse(tel));
                    startActivity(call);
                } catch (Exception e) {
                    LOG.i("BOOKER", "Call phone failed" + e.getMessage());
                }
            }

        } else {
            // Ask for one permission
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_call), RC_CALL_PHONE_FOR_ABOUT, perms);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handing the result to EasyPermissions triggers onPermissionsGranted or
        // onPermissionsDenied and the rerun of callSeldalio.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // EasyPermissions handles the request result.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // An ordinary denial ends with only this log, and no call is placed.
        LOG.d("BOOKER", "onPermissionsDenied:" + requestCode + ":" + perms.size());

        // (Optional) Check whether the user denied any permissions and checked "NEVER ASK AGAIN."
        // This will display a dialog directing them to enable the permission in app settings.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        LOG.d("BOOKER", "onPermissionsGranted:" + requestCode + ":" + perms.size());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.about, container, false);
        // A leading space and the version label come before the version name, so a label "v" and a
        // name "3.2" give " v3.2".
        final String version = " " + getString(R.string.version) + SeldalioSharedApplication.getInstance().versionName();

        tvVersion = (TextView)view.findViewById(R.id.textViewVersion);
        tvVersion.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                try {
                    // A long press shows a fixed build string in a toast; returning false leaves
                    // the event unconsumed.
                    if (("24.0 17-10-2017 (Release Build 3.2)" == null))
                        Toast.makeText(getActivity(), version, Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(getActivity(), "24.0 17-10-2017 (Release Build 3.2)", Toast.LENGTH_LONG).show();
                }catch (Exception e){
                }
                return false;
            }
        });

        tvVersion.setText(version);

        emailId = getString(R.string.email_id);
        websiteId = getString(R.string.website_id);
        seldalioSiteId = getString(R.string.seldalio_website);

        buttonPhone = (Button) view.findViewById(R.id.buttonAboutPhone);
        // A null transformation shows the label in its own case instead of the button's default
        // text transformation.
        buttonPhone.setTransformationMethod(null);
        buttonPhone.setOnClickListener(this);
        // Runs only after buttonPhone is assigned, because it sets that button's text or hides it.
        setCustomerPhone();

        buttonEmail = (Button) view.findViewById(R.id.buttonAboutEmail);
        buttonEmail.setTransformationMethod(null);
        buttonEmail.setOnClickListener(this);
        // The button shows "label: address" and is hidden when the resource is empty.
        if(emailId != null && emailId.length() > 0)
        {
            String temp = getString(R.string.email) + ": " + emailId;
            buttonEmail.setText(temp);
        }
        else
            buttonEmail.setVisibility(View.GONE);

        buttonWebsite = (Button) view.findViewById(R.id.buttonAboutWebsite);
        buttonWebsite.setTransformationMethod(null);
        buttonWebsite.setOnClickListener(this);
        if(websiteId != null && websiteId.length() > 0) {
            String temp;
            if (websiteId.startsWith("http://"))
                temp = websiteId.replace("http://", "");
            else if (websiteId.startsWith("https://"))
                temp = websiteId.replace("https://", "");
            else
                temp = websiteId;

            buttonWebsite.setText(temp);
        }
        else
            buttonWebsite.setVisibility(View.GONE);

        buttonSeldalio = (Button) view.findViewById(R.id.buttonAboutSeldalio);
        buttonSeldalio.setTransformationMethod(null);
        buttonSeldalio.setOnClickListener(this);
        if(seldalioSiteId != null && seldalioSiteId.length() > 0)
        {
            String temp;
            if(seldalioSiteId.startsWith("http://"))
                temp = seldalioSiteId.replace("http://", "");
            else if(seldalioSiteId.startsWith("https://"))
                temp = seldalioSiteId.replace("https://", "");
            else
                temp = seldalioSiteId;

            // The powered-by label goes on the line above the shortened address.
            temp = getString(R.string.powered_by) + "\n" + temp;
            buttonSeldalio.setText(temp);
        }
        else
            buttonSeldalio.setVisibility(View.GONE);

        String tandcLink = SeldalioSharedApplication.getInstance().termsAndConditionsLink();
        buttonTandC = (Button) view.findViewById(R.id.buttonAboutTandC);
        buttonTandC.setTransformationMethod(null);
        // A link of only whitespace counts as empty, and the click listener is attached only when
        // the button is shown.
        if(tandcLink != null && tandcLink.trim().length() > 0)
        {
            buttonTandC.setVisibility(View.VISIBLE);
            buttonTandC.setOnClickListener(this);
        }
        else
            buttonTandC.setVisibility(View.GONE);

        linAboutSocialNet = (LinearLayout) view.findViewById(R.id.linAboutSocialNet);
        // The same animation instance is used for both social buttons.
        Animation aout = AnimationUtils.loadAnimation(getActivity(), R.anim.growfrommiddle);
        ibFaceBook = (ImageButton) view.findViewById(R.id.imageButtonAboutFB);
        ibFaceBook.setOnClickListener(this);
        ibTwitter = (ImageButton) view.findViewById(R.id.imageButtonAboutTW);
        ibTwitter.setOnClickListener(this);
        // Must run before the visibility checks below so that only the shown buttons animate.
        showHideFBTW();

        if(ibFaceBook.getVisibility() == View.VISIBLE)
            ibFaceBook.startAnimation(aout);

        if(ibTwitter.getVisibility() == View.VISIBLE)
            ibTwitter.startAnimation(aout);

        return view;
    }

    /**
     * Uses the application's customer number first, then the phone_num resource, and hides the
     * button when both are empty; any exception is swallowed.
     */
    public void setCustomerPhone(){
        try {
            phoneNum = SeldalioSharedApplication.getInstance().customerPhoneNumber();
            if (phoneNum != null && phoneNum.length() > 0) {
                String temp = getString(R.string.phone) + ": " + phoneNum;
                buttonPhone.setText(temp);
            } else {
                phoneNum = getString(R.string.phone_num);
                if (phoneNum != null && phoneNum.length() > 0) {
                    String temp = getString(R.string.phone) + ": " + phoneNum;
                    buttonPhone.setText(temp);
                } else
                    buttonPhone.setVisibility(View.GONE);
            }
        }
        catch (Exception e ){
        }
    }

    private void startWebsite(String site)
    {
        try {
            String  _site = site;
            if(!site.startsWith("http://") && !site.startsWith("https://"))
                _site = "http://" + _site;

            Intent browse = new Intent(Intent.ACTION_VIEW , Uri.parse(_site));
            startActivity(browse);
        }
        catch (Exception e) {
        }
    }

    private void showHideFBTW()
    {
        boolean show;
        String link = SeldalioSharedApplication.getInstance().getFaceBookLink();
        // A null or empty link hides its button.
        show = link != null && link.length() > 0;
        ibFaceBook.setVisibility(show ? View.VISIBLE : View.GONE);

        link = SeldalioSharedApplication.getInstance().getTwitterLink();
        show = link != null && link.length() > 0;
        ibTwitter.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
