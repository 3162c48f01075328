/*
 * Builds the settings page: the user name, default vehicle and payment types, home address, buddy
 * contact and ring-back/text-back toggles, all read from and saved back to the app's
 * DefaultSettings, FavAddress and UserInfo stores. Which rows show depends on the application's
 * sync, offline and blacklist state, and InitialiseControls re-applies this on each call. Button
 * clicks start activities with request codes, and onActivityResult uses the code to refresh the
 * matching button or store a chosen home address. A broadcast receiver, registered in onCreateView
 * and removed in onDestroyView, refreshes the home address text when another screen changes it.
 */
package com.seldalio.seldalioShared;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.seldalio.adapters.SeldalioSharedViewStatePagerAdapter;
import com.seldalio.common.Address;
import com.seldalio.conf.DefaultSettings;
import com.seldalio.conf.FavAddress;
import com.seldalio.conf.Settings;
import com.seldalio.conf.UserInfo;
import com.seldalio.utils.LOG;
import com.google.gson.Gson;

import java.util.ArrayList;

public class SeldalioSharedSettingsFragment extends Fragment implements View.OnClickListener, SeldalioSharedViewStatePagerAdapter.UpdatableFragment {
    /**
     * Request codes are compared one by one in onActivityResult, so each must be distinct; the
     * home address search uses 400 rather than the 0–4 run.
     */
    final int REQ_VEH_TYPES=0;
    final int REQ_PAY_TYPES=1;
    final int REQ_USER_INFO=2;
    final int REQ_CONTACT_PHONE=3;
    final int REQ_HOME_ADDRESS=400;
    final int REQ_CODE_BUDDY=4;

    Button buttonShowVehTypes;
    Button buttonShowPayTypes;
    Button buttonShowUserDetails;
    Button buttonSetHomeAddress;
    View view=null;
    CheckBox toggleRingBack;
    CheckBox toggleTextBack;
    View errorLayout;
    TextView textViewErrorText;
    /**
     * Holds the code of the last activity started from onClick; the home address search passes
     * REQ_HOME_ADDRESS directly and leaves this unchanged.
     */
    int requestCode;
    Button buttonBuddy;

    /**
     * Guards registration so onCreateView never registers twice and onDestroyView only unregisters
     * a receiver it added, since unregistering an unknown receiver throws
     * IllegalArgumentException.
     */
    private boolean receiverRegistered=false;
    private HomeAddressUpdateReceiverSettings homeUpdReceiver=null;

    private void InitialiseControls(){

        // Does nothing until onCreateView has inflated the layout, which matters because update()
        // can call this first.
        if (view==null) return;
        buttonShowUserDetails=(Button) view.findViewById(R.id.buttonShowUserDetails);
        buttonShowUserDetails.setOnClickListener(this);
        // Runs before the sync checks, so the user name shows even when the rest of the page is
        // replaced by an error.
        setUserName();

        boolean synched= SeldalioSharedApplication.getInstance().isSynched();
        LOG.i("Booker","Settings InitialiseControls " + String.valueOf(synched));

        errorLayout=view.findViewById(R.id.linLayoutSyncError);
        // Every optional row and its divider is hidden first, so a repeat call through update()
        // starts from a known state and only the rows allowed below are shown again.
        errorLayout.setVisibility(View.GONE);

        view.findViewById(R.id.linLayoutShowVehType).setVisibility(View.GONE);
        view.findViewById(R.id.linLayoutShowPayType).setVisibility(View.GONE);
        view.findViewById(R.id.linLayoutRingBack).setVisibility(View.GONE);
        view.findViewById(R.id.linLayoutTextBack).setVisibility(View.GONE);
        view.findViewById(R.id.linLayoutBuddyPhone).setVisibility(View.GONE);
        view.findViewById(R.id.linLayoutHomeAddress).setVisibility(View.GONE);

        view.findViewById(R.id.viewShowVehType).setVisibility(View.GONE);
        view.findViewById(R.id.viewShowPayType).setVisibility(View.GONE);
        view.findViewById(R.id.viewShowRingBack).setVisibility(View.GONE);
        view.findViewById(R.id.viewShowTextBack).setVisibility(View.GONE);
        view.findViewById(R.id.viewShowHomeAddress).setVisibility(View.GONE);
        view.findViewById(R.id.viewShowBuddyPhone).setVisibility(View.GONE);

        textViewErrorText=(TextView)view.findViewById(R.id.textViewSyncErrorText);
        textViewErrorText.setMovementMethod(LinkMovementMethod.getInstance());
        textViewErrorText.setLinkTextColor(getResources().getColor(R.color.text_web_link_color));

        // Four outcomes: not synched shows a sync error, offline shows the offline message,
        // blacklisted shows the blacklist message, and only otherwise are the setting rows shown;
        // each error path returns with all rows still hidden.
        if (synched){
            if (SeldalioSharedApplication.getInstance().isOffline()){
                String offMsg=SeldalioSharedApplication.getInstance().getOfflineMessage();
                // Falls back to the built-in offline text when the server message is null or only
                // whitespace.
                if (offMsg==null || offMsg.trim().length()==0) offMsg=getString(R.string.system_offline);
                textViewErrorText.setText(offMsg);
                textViewErrorText.append("\n");
                textViewErrorText.append(SeldalioSharedApplication.getInstance().needHelpCallLink());
                errorLayout.setVisibility(View.VISIBLE);
                return;
            }else{
                if (SeldalioSharedApplication.getInstance().isBlackListed()){
                    String msg = getString(R.string.device_blacklisted) + " ";
                    textViewErrorText.setText(msg);
                    textViewErrorText.append(SeldalioSharedApplication.getInstance().getCallLink(getString(R.string.company_name)));
                    errorLayout.setVisibility(View.VISIBLE);
                    return;
                }
                view.findViewById(R.id.linLayoutShowVehType).setVisibility(View.VISIBLE);
                view.findViewById(R.id.linLayoutShowPayType).setVisibility(View.VISIBLE);
                view.findViewById(R.id.linLayoutHomeAddress).setVisibility(View.VISIBLE);

                view.findViewById(R.id.viewShowVehType).setVisibility(View.VISIBLE);
                view.findViewById(R.id.viewShowPayType).setVisibility(View.VISIBLE);
                view.findViewById(R.id.viewShowHomeAddress).setVisibility(View.VISIBLE);

                // updateControlTexts repeats the same synched, online and not-blacklisted test,
                // which always passes on this path.
                updateControlTexts();

                if (SeldalioSharedApplication.getInstance().canContactBuddy()){
                    boolean bat=SeldalioSharedApplication.getInstance().buddyArriveText();
                    SeldalioSharedApplication.getInstance().buddyCompleteText();
                    // When the app reports buddy arrive texts, a one-time upgrade step may switch
                    // that option on for users who already have a buddy phone saved.
                    if (bat) SetBuddyArriveTextOnUpgrade();
                    view.findViewById(R.id.linLayoutBuddyPhone).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.viewShowBuddyPhone).setVisibility(View.VISIBLE);
                    buttonBuddy=(Button)view.findViewById(R.id.buttonShowBuddy);
                    setBuddyPhone();
                    buttonBuddy.setOnClickListener(this);
                }

                if (SeldalioSharedApplication.getInstance().isRingBackSupported()){
                    view.findViewById(R.id.linLayoutRingBack).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.viewShowRingBack).setVisibility(View.VISIBLE);
                    toggleRingBack=(CheckBox)view.findViewById(R.id.switchRingBack);
                    toggleRingBack.setOnClickListener(this);
                    // Ring back and text back exclude each other: checking one unchecks the other,
                    // which fires that box's listener too, and both paths save the current states
                    // through updateRingText.
                    toggleRingBack.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            if (b && toggleTextBack!=null) toggleTextBack.setChecked(false);
                            updateRingText();
                        }
                    });
                    // The saved value is loaded after the listener is attached, so a change of
                    // state here also fires the listener and writes both box states back to the
                    // settings.
                    setRingOnOff();
                }

                if (SeldalioSharedApplication.getInstance().isTextBackSupported()){
                    view.findViewById(R.id.linLayoutTextBack).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.viewShowTextBack).setVisibility(View.VISIBLE);
                    toggleTextBack=(CheckBox)view.findViewById(R.id.switchTextBack);
                    toggleTextBack.setOnClickListener(this);
                    toggleTextBack.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            if (b && toggleRingBack!=null) toggleRingBack.setChecked(false);
                            updateRingText();
                        }
                    });
                    setTextOnOff();
                }

                // If both options were saved as on, ring back wins and text back is switched off
                // and saved.
                if (toggleRingBack!=null && toggleTextBack!=null){
                    if (toggleRingBack.isChecked() && toggleTextBack.isChecked()){
                        toggleTextBack.setChecked(false);
                        updateRingText();
                    }
                }
            }
        }else{
            // synch is false
            String msg=getString(R.string.error_in_sync);
            textViewErrorText.setText(msg);
            textViewErrorText.append("\n");
            textViewErrorText.append(SeldalioSharedApplication.getInstance().needHelpCallLink());
            errorLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each returning activity only refreshes its own button from the stored settings; the
        // child activities are given SAVEBACK and save the choice themselves.
        if (requestCode == REQ_VEH_TYPES){
            setVehicleTypeText();
        }
        if (requestCode==REQ_PAY_TYPES){
            setPaymentTypeText();
        }
        if (requestCode==REQ_USER_INFO){
            setUserName();
            // A result code of 2 from the user details screen restarts registration in a new task,
            // clearing activities above it.
            if (resultCode==2){
                // back to registration in a fresh task
                Intent i=new Intent(getContext(),SeldalioSharedRegistrationActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        }

        if (requestCode==REQ_CODE_BUDDY){
            setBuddyPhone();
        }

        // Only a result code of 1 carries a chosen address, as JSON in the SEL_ADDRESS extra.
        if (requestCode==REQ_HOME_ADDRESS && resultCode==1){
            try{
                String selAddStr = data.getStringExtra("SEL_ADDRESS");
                if (selAddStr != null && selAddStr.length() > 0) {
                    Address add = new Gson().fromJson(selAddStr, Address.class);
                    if (add != null) {
                        int curHomeId = FavAddress.getInstance().getHomeAddressId();
                        // The previous home address, if any, is marked as no longer home before
                        // the new one is inserted, keeping a single home entry.
                        if (curHomeId != -1) {
                            Address curHome = FavAddress.getInstance().getFavAddress().get(curHomeId);
                            curHome.isHome = false;
                            FavAddress.getInstance().update(curHome, curHomeId);
                        }
                        add.isHome = true;
                        // Prefixes the premise unless the text already starts with it; for example
                        // premise "Flat 2" and address "High Street" become "Flat 2 High Street".
                        if (add != null && add.premise != null && add.premise.length() > 0 && !add.toString().startsWith(add.premise + " "))
                            add.address = add.premise + " " + add.address;
                        add.title = SeldalioSharedFavAddressFragment.getTitle(add.toString());
                        FavAddress.getInstance().insert(add);
                        setHomeAddress();
                        // Tells the favourites screen about the new home; this fragment listens on
                        // a different action, so it does not receive its own broadcast.
                        Intent favHomeUpd = new Intent("HomeAddUpdateFavsIntent");
                        favHomeUpd.putExtra("FROM_SETTINGS", true);
                        getActivity().sendBroadcast(favHomeUpd);
                    }
                }
            }catch (Exception e){
                LOG.e("Booker","FavAdd activity result : " + e.getMessage());
            }
        }
    }

    @Override
    public void onClick(View v) {
        int clickedId=v.getId();
        if (clickedId==R.id.buttonShowVehTypes){
            requestCode=REQ_VEH_TYPES;
            Intent i=new Intent(getActivity(),SeldalioSharedVehTypeActivity.class);
            // The vehicle picker gets the current default and the list of allowed types so it can
            // mark the selection.
            String selVT= DefaultSettings.getInstance().getSettings().def_vehicle_type;
            i.putExtra("SEL_VT",selVT);
            ArrayList<String> vt=SeldalioSharedApplication.getInstance().getVehicleTypes();
            i.putStringArrayListExtra("VEH_TYPES",vt);
            i.putExtra("SAVEBACK",true);
            startActivityForResult(i,requestCode);
        }else if (clickedId==R.id.buttonshowPayTypes){
            requestCode=REQ_PAY_TYPES;
            Intent i=new Intent(getActivity(),SeldalioSharedPayTypeActivity.class);
            int defPayType=DefaultSettings.getInstance().getSettings().def_payment_type;
            i.putExtra("PAY_TYPE",defPayType);
            i.putExtra("SAVEBACK",true);
            i.putExtra("LOAD_DEF_SET",true);
            startActivityForResult(i,requestCode);
        }else if (clickedId==R.id.buttonShowUserDetails){
            requestCode=REQ_USER_INFO;
            Intent i=new Intent(getActivity(),SeldalioSharedUserInfoActivity.class);
            startActivityForResult(i,requestCode);
        }else if (clickedId==R.id.buttonSetHomeAdd){
            startQuickAddressSearchActivity();
        }else if (clickedId==R.id.buttonShowBuddy){
            requestCode=REQ_CODE_BUDDY;
            Intent i=new Intent(getActivity(),SeldalioSharedBuddyActivity.class);
            startActivityForResult(i,requestCode);
        }
    }

    /**
     * When a home address exists, the search opens centred on it in edit mode; otherwise it opens
     * without a centre.
     */
    private void startQuickAddressSearchActivity(){
        Intent i=new Intent(getActivity(),SeldalioSharedQuickSearchActivity.class);
        i.putExtra("REQ_CODE",REQ_HOME_ADDRESS);
        i.putExtra("QUICK_BOOKING",false);
        if (FavAddress.getInstance().getHomeAddressId()!=-1){
            Address home=FavAddress.getInstance().getFavAddress().get(FavAddress.getInstance().getHomeAddressId());
            i.putExtra("CENTER_MAP_LAT",home.latitude);
            i.putExtra("CENTER_MAP_LNG",home.longitude);
            i.putExtra("EDIT_MODE",true);
        }
        startActivityForResult(i,REQ_HOME_ADDRESS);
    }

    @Override
    public void onDestroyView() {
        // Unregisters before the view goes away and clears the flag so the next onCreateView
        // registers a fresh receiver.
        if (receiverRegistered){
            getActivity().unregisterReceiver(homeUpdReceiver);
            homeUpdReceiver=null;
            receiverRegistered=false;
        }
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With no container nothing is inflated, and neither controls nor receiver are set up.
        if (container==null) return null;
        view = inflater.inflate(R.layout.settings, container, false);
        InitialiseControls();
        if (!receiverRegistered) {
            homeUpdReceiver = new HomeAddressUpdateReceiverSettings();
            getActivity().registerReceiver(homeUpdReceiver, new IntentFilter("HomeAddUpdateSettingsIntent"));
            receiverRegistered=true;
        }
        return view;
    }

    /**
     * Maps the stored type 0 to cash, 1 to card and 2 to account; a type the app no longer
     * supports is reset to -1 and saved, for example type 1 with cards off leaves the button
     * blank. Any other value, including -1, gives a blank button without a reset.
     */
    public void setPaymentTypeText(){
        int pt=DefaultSettings.getInstance().getSettings().def_payment_type;
        SeldalioSharedApplication app= SeldalioSharedApplication.getInstance();
        String ptstr="";
        boolean resetPt=false;
        if (pt== 2){
            if (app.isAccountSupported())
                ptstr=getString(R.string.account);
            else
                resetPt=true;
        }else if (pt== 1){
            if (app.isCardSupported())
                ptstr=getString(R.string.credit_card);
            else
                resetPt=true;
        }else if (pt== 0){
            if (app.isCashSupported())
                ptstr=getString(R.string.cash);
            else
                resetPt=true;
        }

        if (resetPt){
            DefaultSettings.getInstance().getSettings().def_payment_type=-1;
            DefaultSettings.getInstance().update();
        }

        // The button is looked up and its listener attached here rather than in
        // InitialiseControls, so this call must happen before a tap can open the payment picker.
        buttonShowPayTypes=(Button)view.findViewById(R.id.buttonshowPayTypes);
        buttonShowPayTypes.setOnClickListener(this);
        buttonShowPayTypes.setText(ptstr);
    }

    /**
     * Used on first display and after sync changes; any failure, such as the view being
     * unavailable, is logged rather than thrown.
     */
    public void updateControlTexts(){
        try {
            if (SeldalioSharedApplication.getInstance().isSynched() && !SeldalioSharedApplication.getInstance().isOffline() && !SeldalioSharedApplication.getInstance().isBlackListed()) {
                setPaymentTypeText();
                setVehicleTypeText();
                setHomeAddress();
            }
        }catch (Exception e){
            LOG.i("Booker","updateControlTexts " + e.getMessage());
        }

    }

    /**
     * Also called by the broadcast receiver, so it re-reads FavAddress each time; an id of -1
     * means no home address and clears the text.
     */
    private void setHomeAddress(){
        buttonSetHomeAddress = (Button) view.findViewById(R.id.buttonSetHomeAdd);
        buttonSetHomeAddress.setOnClickListener(this);
        int hid=FavAddress.getInstance().getHomeAddressId();
        if (hid != -1) {
            // The stored address supplies its own HTML, which is rendered as styled button text.
            String htmlAdd = FavAddress.getInstance().getFavAddress().get(hid).toHtmlString();
            buttonSetHomeAddress.setText(Html.fromHtml(htmlAdd));
        } else {
            buttonSetHomeAddress.setText("");
        }
    }
    private void setRingOnOff(){
        boolean rb=DefaultSettings.getInstance().getSettings().ring_back;
        toggleRingBack.setChecked(rb);
    }

    private void setTextOnOff(){
        boolean tb=DefaultSettings.getInstance().getSettings().text_back;
        toggleTextBack.setChecked(tb);
    }

    /**
     * Setting the drawer title only works when hosted by SeldalioSharedActivity; in other hosts
     * the cast fails and the error is dropped.
     */
    private void setUserName(){
        String un= UserInfo.getInstance().getUser().name;
        buttonShowUserDetails.setText(un);
        try {
        ((SeldalioSharedActivity)getActivity()).setDrawerTitle(un);
        }catch (Exception e){

        }
    }

    /**
     * Shows the buddy name when set, else the phone number, else empty text.
     */
    private void setBuddyPhone(){
        String bp=DefaultSettings.getInstance().getSettings().buddy_phone;
        String bn=DefaultSettings.getInstance().getSettings().buddyName;
        if (bn!=null && bn.length() > 0)
            buttonBuddy.setText(bn);
        else
        if (bp!=null && bp.length() > 0)
            buttonBuddy.setText(bp);
        else
            buttonBuddy.setText("");
    }

    /**
     * A stored type is kept only if it matches an allowed type ignoring case; otherwise it becomes
     * the "any vehicle" text and is saved, for example "Estate" against ["Saloon", "MPV"].
     */
    private void setVehicleTypeText(){
        buttonShowVehTypes=(Button)view.findViewById(R.id.buttonShowVehTypes);
        buttonShowVehTypes.setOnClickListener(this);
        try {
            String vt = DefaultSettings.getInstance().getSettings().def_vehicle_type;
            ArrayList<String> vtypes = SeldalioSharedApplication.getInstance().getVehicleTypes();
            boolean found = false;
            for (String v : vtypes) {
                // A null stored type never matches, so it is also replaced by the "any vehicle"
                // text.
                if (vt != null && vt.equalsIgnoreCase(v)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                vt = getString(R.string.any_vehicle);
                DefaultSettings.getInstance().getSettings().def_vehicle_type = vt;
                DefaultSettings.getInstance().update();
            }
            buttonShowVehTypes.setText(vt);
        }catch (Exception e){
            LOG.i("Booker","Error in setVehicleTypeText");
        }
    }

    /**
     * Copies both checkbox states into the settings and saves them; a box that was never set up
     * leaves its stored value unchanged.
     */
    private void updateRingText(){
        Settings s=DefaultSettings.getInstance().getSettings();
        if (toggleRingBack!=null) s.ring_back=toggleRingBack.isChecked();
        if (toggleTextBack!=null) s.text_back=toggleTextBack.isChecked();
        DefaultSettings.getInstance().update();
    }

    /**
     * Runs its body once per install: the upd_bat flag in gprefs is committed first, so a later
     * failure does not cause a rerun.
     */
    private void SetBuddyArriveTextOnUpgrade(){
        String PREFS_FILE="gprefs";
        String PREFS_BAT="upd_bat";
        try {
            SharedPreferences prefs = SeldalioSharedApplication.getInstance().getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            boolean bat = prefs.getBoolean(PREFS_BAT, false);
            if (!bat) {
                prefs.edit().putBoolean(PREFS_BAT,true).commit();
                // set buddy texts
                if (SeldalioSharedApplication.getInstance().canContactBuddy()){
                    Settings s=DefaultSettings.getInstance().getSettings();
                    String bph=s.buddy_phone;
                    // Turns on buddy arrive texts only for users who already have a buddy phone
                    // saved, and only when the app supports that option.
                    if (bph!=null && bph.length() > 0){
                        if (SeldalioSharedApplication.getInstance().buddyArriveText()) {
                            s.buddyArriveText = true;
                            DefaultSettings.getInstance().update();
                        }
                    }
                }
            }
        }catch (Exception ex){

        }
    }
    @Override
    public void update() {
        try {
            InitialiseControls();
        }catch (Exception ex){

        }
    }

    /**
     * Inner class, so each broadcast refreshes this fragment's home address button; it is
     * registered for HomeAddUpdateSettingsIntent.
     */
    public class HomeAddressUpdateReceiverSettings extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            setHomeAddress();
        }
    }

}
