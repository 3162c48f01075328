/*
 * Drives the booking screen for the single job held by the application singleton. It shows pickup
 * time, pickup, dropoff, vias, vehicle, payment, voucher, driver notes and buddy settings, and
 * edits them inline or through child activities and dialogs whose results come back through
 * onActivityResult and dismiss listeners. Most edits write straight into the shared Job and call
 * showQuoteButton. Once the job is complete enough, showQuoteButton sends an automatic quote whose
 * reply lands in onTaskComplete and updates the price and the book button. The book button
 * validates the job and sends a Book request; BookJobAsyncListener stores the booking, may run a
 * 3-D card payment and status check, then returns to the bookings list. Access or login failures
 * go through validateLogin and the login dialog, after which quoteMode decides whether the quote
 * or the booking is retried.
 */
package com.seldalio.seldalioShared;

import android.Manifest;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.seldalio.adapters.MenuListAdapter;
import com.seldalio.common.Address;
import com.seldalio.common.CreditCard;
import com.seldalio.common.References;
import com.seldalio.communication.AsyncTaskCompleteListener;
import com.seldalio.communication.JsonReqRespHandler;
import com.seldalio.conf.DefaultSettings;
import com.seldalio.conf.FavAddress;
import com.seldalio.conf.Recents;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.Settings;
import com.seldalio.conf.UserInfo;
import com.seldalio.job.Job;
import com.seldalio.job.JobBookings;
import com.seldalio.utils.LOG;
import com.seldalio.verbs.Book;
import com.seldalio.verbs.Credentials;
import com.seldalio.verbs.Register;
import com.seldalio.verbs.ResolveStatus;
import com.seldalio.verbs.Verb;
import com.google.gson.Gson;
import com.microsoft.appcenter.analytics.Analytics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * The activity is its own listener for quote replies, alert and edit dialogs, server sync notices
 * and permission callbacks. The field job is the one Job taken from the application, and most
 * handlers change it in place. It must be non-null before they run, so onCreate, onActivityResult
 * and the book button send the user to the bookings list when it is null.
 */
public class SeldalioSharedBookJobActivity extends FragmentActivity implements OnClickListener, AsyncTaskCompleteListener, SeldalioSharedAlertDialogFragment.AlertDialogListener,
        SeldalioSharedEditDialog.EditDialogDoneListener, SeldalioSharedApplication.SyncServerListener, EasyPermissions.PermissionCallbacks {

    //NOTE Extra keys: "RETURN_BOOKING" to indicate return booking need immediate pickup time to be set

    private static final int RC_CALL_PHONE_FOR_TAXI_COMPANY_SHARED_BOOK_JOB = 501;

    /**
     * Request codes for child activities. onActivityResult dispatches on the code the platform
     * hands back, so each launch must pass the matching constant. REQ_CONTACT_PHONE is handled at
     * the top of onActivityResult, for the contact picker opened from the buddy dialog.
     */
    final int REQ_PICKUP_TIME = 0;
    final int REQ_PICKUP = 1;
    final int REQ_DROPOFF = 2;
    final int REQ_PAY_TYPES = 3;
    final int REQ_VEH_TYPE = 4;
    final int REQ_ACC_REFS = 5;
    final int REQ_ADV_SET = 6;
    final int REQ_BOOK_JOB = 7;
    final int REQ_VOUCHER = 8;
    final int REQ_CONTACT_PHONE = 33;

    /**
     * Alpha applied by setReviewConfirmBtnState, so a disabled book button is drawn at a quarter
     * of full opacity.
     */
    final float ALPHA_ENABLED_STATE = 1.0f;
    final float ALPHA_DISABLED_STATE = 0.25f;

    TextView tvPickupTime, tvPickupTimeNow, tvPickup, tvDropoff, tvPayType, tvVehType,
            tvAccRefs, tvAdvSettings, tvCard, tvCash, tvAccount, tvLoyaltyVoucher, tvBookJobVia,
            tvProQuotation, tvBuddy, tvQuoteText;
    Button buttonReviewConfirm, buttonQuote;
    LinearLayout veh_type_holder;
    SeldalioSharedSaveCancelView viewSaveCancelBookJob;
    Job job;
    private String[] titles;
    DrawerLayout mDrawerLayout;
    ListView mDrawerList;
    TextView DrawerTitle;
    ActionBarDrawerToggle mDrawerToggle;
    MenuListAdapter mMenuAdapter;
    LinearLayout mDrawerContainer;
    /**
     * Amount of the voucher last chosen in the voucher screen, kept alongside job.voucherVal;
     * removing the voucher with a tap resets both to 0.0.
     */
    double voucher_value = 0.0;
    ImageButton fbButton, twitterButton;
    Animation  highlight_anim;
    /**
     * Code of the last child activity launched from onClick. onActivityResult has a parameter of
     * the same name that shadows this field, so dispatch never reads it.
     */
    int requestCode;

    /**
     * Drawer position saved before asking the user to confirm leaving. onAlertDialogDone passes it
     * to gotoHome when YES is tapped, so it stays 0 until a drawer item has been tapped.
     */
    public int goToHomeFrag = 0;

    /**
     * Request codes for the quick search screen. They are also sent to it as REQ_CODE, so one
     * screen can serve pickup, dropoff and via searches.
     */
    public final int REQ_QUICK_BOOK_PICKUP = 10;
    public final int REQ_QUICK_BOOK_DROPOFF = 20;
    public final int REQ_QUICK_BOOK_VIA = 30;

    /**
     * Buddy dialog last opened. The contact picker result in onActivityResult writes the picked
     * name and number into its fields, so it has to be set when that result arrives.
     */
    SeldalioSharedBuddyFragment bDia;
    String buddyName = "";

    /**
     * Decides what quoteOrBookeAfterLogin retries after a successful login. It is true after a
     * quote reply with access code 5 and false once bookJob runs.
     */
    boolean quoteMode = false;
    /**
     * Index into the application's passenger and luggage lists for the chosen vehicle. At -1,
     * setVehicleType leaves the job's capacities untouched; the 'any vehicle' type forces index 0.
     */
    int selectedVehType = -1;
    Toast toastPayable = null;

    JsonReqRespHandler jsonBookReqHandler = null;
    /**
     * Counts failed validations of the job. When it reaches CALL_ERR_COUNT, the alert adds a Call
     * button and the count restarts at zero. With 3, the first two failures show OK and the third
     * shows OK and Call.
     */
    int validationErrCount = 0;
    final int CALL_ERR_COUNT = 3;
    boolean autoDropffView = true;

    String driverNotes = "";
    /**
     * Start-up flags read from the launching Intent in initControls, while editBooking is derived
     * from a positive job.replaces. returnBooking, editBooking and rebookJob steer how
     * preparePickupTime treats the stored time. quickBooking opens the pickup search at once and
     * holds back the start-up quote in setPaymentType.
     */
    boolean showHomeForBack = false;
    boolean editBooking = false;
    boolean rebookJob = false;
    boolean quickBooking = false;
    boolean returnBooking = false;
    /**
     * Set by validateCurrentJob when account or card details fail and sent as INVOKE_VALIDATION
     * whenever the pay type screen is opened; a pay type returned from that screen clears it
     * again.
     */
    boolean invokeValidation = false;
    /**
     * Last value returned by the date/time dialog. It is seeded from job.pickuptime the first time
     * the dialog opens, so reopening the dialog starts from the previous choice.
     */
    String lastselectedTime = "";

    /**
     * isAutoQuote marks a quote sent by showQuoteButton rather than by a tap, and onTaskComplete
     * then suppresses its error alerts. isAutoQuoteAllowed is read from the auto_quote string
     * resource, where "0" turns automatic quotes off.
     */
    boolean isQuoteInProgress = false;
    JsonReqRespHandler jsonQuoteReqHandler = null;
    boolean isAutoQuote = false, isAutoQuoteAllowed = true;
    /**
     * Via count at the last quote refresh made by setVias. A different count after the via dialog
     * closes triggers a new quote.
     */
    int viaCount = 0;
    /**
     * True while initControls fills the screen from the job. showQuoteButton sends no automatic
     * quote meanwhile, and quick bookings skip the quote in setPaymentType.
     */
    boolean isInitialising = false;

    /**
     * Account reference widgets: four labels, edit fields and rows, filled by index from accRefs.
     * At most four references can be shown and copied back when booking.
     */
    TextView tvAccRef[] = new TextView[4];
    EditText editAccRef[] = new EditText[4];
    List<References> accRefs = null;
    LinearLayout[] linLayoutAccRef = new LinearLayout[4];

    /**
     * Pickup that a newly chosen pickup is compared with. Only a pickup that differs from it
     * appends its address notes to the driver notes.
     */
    Address lastPickup;

    /**
     * Values sent as EDITING_PD to the quick search screen to say which end of the trip is being
     * edited.
     */
    final int EDITING_PICKUP = 0, EDITING_DROPOFF = 1;

    /**
     * Progress dialog shown while the payment status of a card booking is still unresolved after
     * the 3-D dialog.
     */
    SeldalioSharedCardPayProgressDialog seldalioSharedCardPayProgressDialog = null;

    /**
     * Receives results from the edit dialog. The notes argument carries the tag set with setNotes
     * in onClick, so only the driver notes dialog is acted on. Its trimmed value becomes the job's
     * notes and the highlight on the advanced settings button.
     */
    @Override
    public void OnEditDialogDone(int which, String editValue, String notes, int position, int groupPosition) {
        LOG.i("BOOKER", "EDDL NOTES = " + notes);
        if (notes.equals("bookJobDriverNotes")) {
            driverNotes = editValue.trim();
            LOG.i("BOOKER", "EDDL NOTES = " + driverNotes);
            setJobDriverNotes();
            setAdvSettings();
        }
    }

    /**
     * After the application reports a server sync, the login is checked again; validateLogin sends
     * nothing while a login dialog is open.
     */
    @Override
    public void ServerSynched(boolean isSynched) {
        LOG.i("BOOKER", "SERVER SYNC = " + isSynched + ", validating login");
        validateLogin();
    }

	/**
	 * Handles results from child screens and the contact picker. The buddy contact pick and any
	 * SET_FRAG request are handled first, each in its own try block. After that a job is required,
	 * and one branch per request code updates the job and the matching view.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // The contact picker returns a contact URI. The query asks for the display name and
            // number columns and copies the first row into the buddy dialog. Any failure here is
            // swallowed so the rest of the result handling still runs.
            if (requestCode == REQ_CONTACT_PHONE && resultCode == RESULT_OK) {
                if (bDia != null) {
                    Uri contactData = data.getData();
                    Cursor c = getContentResolver().query(contactData, new String[]{ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
                    if (c != null && c.moveToFirst()) {
                        String name = c.getString(0);
                        String phone = c.getString(1);
                        bDia.buddyName.setText(name);
                        bDia.phoneNumberField.setText(phone);
                    }
                    if (c != null)
                        c.close();
                }
            }
        } catch (Exception e) {
        }

        try {
            // A cancelled child screen can ask for a given home fragment through SET_FRAG.
            // gotoHome finishes this activity, but the method carries on, so the checks below
            // still see this result.
            if (resultCode == RESULT_CANCELED && data != null && data.getIntExtra("SET_FRAG",-1) != -1) {
                gotoHome(data.getIntExtra("SET_FRAG",-1));
            }
        } catch (Exception e) {
        }

        // Without a job nothing below can be applied, so the user is sent to the previous bookings
        // list instead.
        if (job == null) {
            LOG.i("BOOKER", "JOB NULL");
            gotoHome(SeldalioDefs.FRAG_POS_PREV_BOOKINGS);
            return;
        }

		try {
			// A cancelled screen that asks for home on back, without giving its own SET_FRAG,
			// returns to the bookings list. A cancelled screen can still report a vehicle type
			// filter it applied, and that filter is kept.
			if(resultCode == RESULT_CANCELED && data != null) {
                if (data.getBooleanExtra("SHOW_HOME_FOR_BACK",false) && data.getIntExtra("SET_FRAG",-1) < 0) {
                    gotoHome(SeldalioDefs.FRAG_POS_PREV_BOOKINGS);
                    return;
                }
                String filterdVehType = data.getStringExtra("SEL_FREE_VEH_TYPE");
                if(filterdVehType!=null){
                    checkAndSetVehicleType(filterdVehType);
                }
            }
			// Pickup time screen: RESULT_FIRST_USER clears the time and result code 2 stores the
			// returned time. Both need a non-empty PICKUP_TIME; when it is missing or empty the
			// time is left as it was.
			if(requestCode == REQ_PICKUP_TIME) {
				String pickupTimeStr = data.getStringExtra("PICKUP_TIME");
                if (pickupTimeStr != null && pickupTimeStr.length() > 0) {
                    if (resultCode == RESULT_FIRST_USER) {
                        setPickupTime("");
                    } else if (resultCode == 2) {
                        setPickupTime(pickupTimeStr);
                    }
                }
			} else if(requestCode == REQ_PICKUP) {
				// Pickup chosen: SEL_ADDRESS is the address as JSON, parsed by setPickupDropoff. A
				// returned vehicle index updates selectedVehType, so setVehicleType reloads
				// capacities for the current type.
				if(resultCode == RESULT_FIRST_USER) {
					String selAddStr = data.getStringExtra("SEL_ADDRESS");
					setPickupDropoff(selAddStr, true, true);
					int vt = data.getIntExtra("SEL_VT", -1);
					if(vt!=-1) {
						selectedVehType = vt;
						setVehicleType(job.vehicleType);
					}
				}
			} else if(requestCode == REQ_DROPOFF) {
				if(resultCode == RESULT_FIRST_USER) {
					String selAddStr = data.getStringExtra("SEL_ADDRESS");
					setPickupDropoff(selAddStr, true, false);
					int vt = data.getIntExtra("SEL_VT", -1);
					if(vt!=-1) {
						selectedVehType = vt;
						setVehicleType(job.vehicleType);
					}
				}
			}else if(requestCode == REQ_PAY_TYPES) {
				if(resultCode == RESULT_FIRST_USER) {
                    invokeValidation = false;
					int pt = data.getIntExtra("PAY_TYPE", -1);
					setPaymentType(pt);
				}
			} else if(requestCode == REQ_VEH_TYPE) {
                // Vehicle screen: the returned SEL_VT is applied whatever the result code. showQ
                // records whether the type differs, ignoring case, so the quote is refreshed only
                // on a real change.
                String vt = data.getStringExtra("SEL_VT");
                boolean showQ = false;
                if (vt.compareToIgnoreCase(job.vehicleType) != 0 ) {
                    showQ = true;
                }
                this.setVehicleType(vt);

                // VT_POSITION indexes the application's luggage and passenger lists. The labels
                // and the job's capacities are both taken from that index.
                int vtP = data.getIntExtra("VT_POSITION", -1);
                if (vtP >= 0) {
                    (((TextView) findViewById(R.id.tvLuggageCapacity))).setText(
                            "" + String.valueOf(SeldalioSharedApplication.getInstance().getVehicleLuggage().get(vtP)));
                    ((TextView) findViewById(R.id.tvPassengerCapacity)).setText
                            ("" + String.valueOf(SeldalioSharedApplication.getInstance().getVehiclePassengers().get(vtP)));
                    job.passengerCapacity = SeldalioSharedApplication.getInstance().getVehiclePassengers().get(vtP);
                    job.luggageCapacity = SeldalioSharedApplication.getInstance().getVehicleLuggage().get(vtP);
                }
                if (showQ) {
                    showQuoteButton();
                }
			} else if(requestCode == REQ_ADV_SET) {
				// Advanced settings screen: driver notes are replaced. Buddy, ring-back and
				// text-back values are copied only for features the application supports. showQ
				// turns true if any copied value differs from the job's, and only then is the
				// quote refreshed.
				if(resultCode == RESULT_FIRST_USER) {
					driverNotes = data.getStringExtra("DR_NOTE");
					setJobDriverNotes();
					setAdvSettings();
                    boolean showQ = false;

                    // Buddy values are read only when a buddy can be contacted and at least one
                    // buddy text option exists. A missing BUDDY_PHONE leaves every buddy field as
                    // it was. The buddy button is highlighted when a number is set and at least
                    // one text option is on.
                    if (SeldalioSharedApplication.getInstance().canContactBuddy() && (SeldalioSharedApplication.getInstance().buddyArriveText() || SeldalioSharedApplication.getInstance().buddyCompleteText())) {
                        String buddyPhone = data.getStringExtra("BUDDY_PHONE");
                        if (buddyPhone != null) {
                            if(job.buddy == null) {
                                showQ = true;
                            } else if(!buddyPhone.equalsIgnoreCase(job.buddy)) {
                                showQ = true;
                            }
                            job.buddy = buddyPhone;
                            if (job.buddy.length() > 0 && (job.buddyArriveText || job.buddyCompleteText)) {
                                ((TransitionDrawable) tvBuddy.getBackground()).startTransition(0);
                                tvBuddy.setTextColor(getResources().getColor(R.color.SeldalioPrimaryColor));
                            } else {
                                ((TransitionDrawable) tvBuddy.getBackground()).resetTransition();
                                tvBuddy.setTextColor(getResources().getColor(R.color.SeldalioSecondaryColor));
                            }

                            boolean bat = data.getBooleanExtra("BUDDY_ARR_TEXT", false);
                            if (SeldalioSharedApplication.getInstance().buddyArriveText()) {
                                if(bat != job.buddyArriveText) {
                                    showQ = true;
                                }
                                job.buddyArriveText = bat;
                            }

                            boolean bct = data.getBooleanExtra("BUDDY_COMP_TEXT", false);
                            if (SeldalioSharedApplication.getInstance().buddyCompleteText()) {
                                if(bct != job.buddyCompleteText) {
                                    showQ = true;
                                }
                                job.buddyCompleteText = bct;
                            }
                        }
                    }
                    boolean rb = false;
                    boolean tb = false;

                    // rb and tb start false, so an extra missing from the result turns that option
                    // off for the job.
                    if(SeldalioSharedApplication.getInstance().isRingBackSupported()) {
                        rb = data.getBooleanExtra("RING_BK", rb);
                        if(rb != job.ringback) {
                            showQ = true;
                        }
                        job.ringback = rb;
                    }
                    if(SeldalioSharedApplication.getInstance().isTextBackSupported()) {
                        tb = data.getBooleanExtra("TEXT_BK", tb);
                        if(tb != job.textback) {
                            showQ = true;
                        }
                        job.textback = tb;
                    }

                    setAdvSettings();
                    if(showQ)
                        showQuoteButton();
				}
            } else if (((requestCode == REQ_QUICK_BOOK_PICKUP) || (requestCode == REQ_QUICK_BOOK_DROPOFF))&& resultCode == RESULT_FIRST_USER) {
                // Quick search result: SEL_ADDRESS becomes the pickup. If the user tapped home,
                // the saved home favourite is set as the dropoff. SEL_ADDRESS2 is then applied as
                // the dropoff as well.
                String selAddStr = data.getStringExtra("SEL_ADDRESS");
                boolean homeAddClicked = data.getBooleanExtra("HOME_CLICKED", false);

                setPickupDropoff(selAddStr, true, true);
                String filterdVehType = data.getStringExtra("SEL_FREE_VEH_TYPE");
                checkAndSetVehicleType(filterdVehType);
                int vt = data.getIntExtra("SEL_VT", -1);
                if(vt!=-1) {
                    selectedVehType = vt;
                    setVehicleType(job.vehicleType);
                }

                if (homeAddClicked) {
                    // getHomeAddressId gives -1 when no home favourite is set. Otherwise the id is
                    // a key into the favourite map, and the address is turned back into JSON so
                    // setPickupDropoff can parse it like a search result.
                    int haid = FavAddress.getInstance().getHomeAddressId();
                    if (haid != -1) {
                        Address dest = FavAddress.getInstance().getFavAddress().get(haid);
                        if (dest != null) {
                            String homeAddStr = new Gson().toJson(dest);
                            setPickupDropoff(homeAddStr, true, false);
                        }
                    }
                } else if (SeldalioSharedApplication.getInstance().isDestinationRequired() && autoDropffView && !returnBooking) {
                }

                String selAddStr2 = data.getStringExtra("SEL_ADDRESS2");
                setPickupDropoff(selAddStr2, true, false);
            } else if (requestCode == REQ_QUICK_BOOK_VIA) {
                if (resultCode == RESULT_FIRST_USER) {
                    // Via search result: the premise is put in front of the address unless the
                    // address's string form already starts with it, so premise "P" and address "A"
                    // become "P A". A VIA_INDEX of 0 or more replaces that via, -1 appends, and
                    // any other value adds nothing.
                    String selAddStr = data.getStringExtra("SEL_ADDRESS");
                    int viaIndex = data.getIntExtra("VIA_INDEX", -1);
                    Address add = new Gson().fromJson(selAddStr, Address.class);
                    if (add != null && add.premise != null && add.premise.length() > 0 && !add.toString().startsWith(add.premise + " ")) {
                        add.address = add.premise + " " + add.address;
                    }
                    String filterdVehType = data.getStringExtra("SEL_FREE_VEH_TYPE");
                    checkAndSetVehicleType(filterdVehType);
                    if (add != null) {
                        if (viaIndex >= 0) {
                            job.vias.setVia(viaIndex, add);
                        } else if (viaIndex == -1) {
                            job.vias.addVia(add);
                        }
                    }
                    // Both a chosen and a cancelled via search reopen the via dialog with
                    // fromResult true. Closing it then refreshes the quote even when the via count
                    // is unchanged.
                    manageVia(true);
                }else if (resultCode == RESULT_CANCELED) {
                    manageVia(true);
                }
            } else if(requestCode == REQ_VOUCHER) {
                if(resultCode == RESULT_FIRST_USER){
                    // The voucher screen returns voucherID and the value as a string. A non-zero
                    // id is shown as a discount, so "2.5" reads -2.50 after the currency symbol.
                    // An id of 0 clears the voucher and restores the use/add label, or hides it
                    // when vouchers are not accepted. The quote is re-requested either way.
                    int vc = data.getExtras().getInt("voucherID", 0);
                    voucher_value = Double.parseDouble(data.getExtras().getString("voucherVal"));
                    String dp = String.format("%.2f", voucher_value);
                    if (vc != 0) {
                        tvLoyaltyVoucher.setText("-"+getString(R.string.currency_sym) + dp);
                        job.voucherID = vc;
                        job.voucherVal = voucher_value;
                        tvLoyaltyVoucher.setTextColor(getResources().getColor(R.color.SeldalioPrimaryColor));
                        tvLoyaltyVoucher.setBackground(getResources().getDrawable(R.drawable.element_border_highlighted));
                    } else {
                        if (!SeldalioSharedApplication.getInstance().voucherAccepted()) {
                            LOG.i("BOOKER", "VOUCHERS DISABLED");
                            tvLoyaltyVoucher.setVisibility(View.GONE);
                        } else {
                            boolean voucherAvailable = SeldalioSharedApplication.getInstance().isVoucherAvailable();
                            tvLoyaltyVoucher.setText(getString(voucherAvailable ? R.string.use_voucher : R.string.add_voucher));
                        }
                        job.voucherID = null;
                        job.voucherVal = 0.0;
                        tvLoyaltyVoucher.setTextColor(getResources().getColor(R.color.SeldalioSecondaryColor));
                        tvLoyaltyVoucher.setBackground(getResources().getDrawable(R.drawable.element_border));
                    }
                    requestQuote();
                }
            } else if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
                // For Settings Dialog in case user comes back from app-settings
                LOG.d("BOOKER","returned from settings dialog");
            }
		}catch(Exception e) {
			// An exception while applying a result, such as a missing data Intent, is logged and
			// the user is sent to the bookings list.
			LOG.e("Booker", "Book Job Activity " + e.getMessage());
			gotoHome(SeldalioDefs.FRAG_POS_PREV_BOOKINGS);
		}

		// Passed on to FragmentActivity last, so any fragments started for a result receive it
		// too.
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Forwarding to EasyPermissions lets it call onPermissionsGranted or onPermissionsDenied
        // and rerun methods annotated with AfterPermissionGranted for this request code.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        LOG.d("BOOKER","onPermissionsDenied:" + requestCode + ":" + perms.size());
        // After a permanent denial only the system app settings can grant the permission, so a
        // dialog offers to open them. Coming back lands in onActivityResult under the dialog's
        // default request code.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        LOG.d("BOOKER","onPermissionsGranted:" + requestCode + ":" + perms.size());
    }

    /**
     * Applies a vehicle type filter returned by a search screen. A null or empty filter leaves the
     * type alone. A type that differs from the job's, ignoring case, calls showQuoteButton before
     * the type is set.
     */
    private void checkAndSetVehicleType(String filterdVehType){
        if(filterdVehType!=null && filterdVehType.length()>0){
            if (filterdVehType.compareToIgnoreCase(job.vehicleType) != 0 ) {
                showQuoteButton();
            }
            setVehicleType(filterdVehType);
        }


    }

    @Override
    public void onAlertDialogDone(int requestId, int buttons, int clicked) {
        // Shared by the alerts that register this activity as listener. YES on a yes/no alert
        // confirms leaving, so the saved drawer position is opened. The Call button goes to
        // contactTaxiCompany.
        if(clicked == SeldalioSharedAlertDialogFragment.ALERT_YES && buttons == SeldalioSharedAlertDialogFragment.BUTTON_YESNO) {
            Analytics.trackEvent(getString(R.string.aca_booking_wf_cancel));
            gotoHome(goToHomeFrag);
        } else if(clicked == SeldalioSharedAlertDialogFragment.ALERT_CALL) {
            contactTaxiCompany();
        }
    }

    /**
     * Calls the taxi company through the application when CALL_PHONE is held. Otherwise it
     * requests the permission with a rationale, and EasyPermissions calls this method again once
     * it is granted.
     */
    @AfterPermissionGranted(RC_CALL_PHONE_FOR_TAXI_COMPANY_SHARED_BOOK_JOB)
    private void contactTaxiCompany() {
        String[] perms = {Manifest.permission.CALL_PHONE};
        if (EasyPermissions.hasPermissions(this, perms)) {
            SeldalioSharedApplication.getInstance().callTaxiCompany();
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_call), RC_CALL_PHONE_FOR_TAXI_COMPANY_SHARED_BOOK_JOB, perms);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and restores the home icon; otherwise it asks before
        // the job is discarded.
        if(mDrawerLayout.isDrawerOpen(mDrawerContainer)){
            mDrawerLayout.closeDrawer(mDrawerContainer);
            this.viewSaveCancelBookJob.DisplayBackWithHomeIcon(true);
        }else
            warnAndFinish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The header button toggles the drawer and swaps the header icon between home and exit to
        // match.
        if(id == R.id.imageButtonBack){
            if(mDrawerLayout.isDrawerOpen(mDrawerContainer)){
                mDrawerLayout.closeDrawer(mDrawerContainer);
                this.viewSaveCancelBookJob.DisplayBackWithHomeIcon(true);
            }else {
                mDrawerLayout.openDrawer(mDrawerContainer);
                this.viewSaveCancelBookJob.DisplayBackWithExitIcon();
            }
        }
        else if(id == R.id.textViewPickupTime) {
            // Choosing the time picker means a scheduled time, so isNow is cleared before the
            // dialog opens.
            isNow = false;
            showPickupTimeView();
        } else if(id == R.id.textViewNow) {
            setTimeToNow();
        } else if(id == R.id.textViewPickup) {
            showQuickBookingPickupDropoff(REQ_QUICK_BOOK_PICKUP, true);
        } else if(id == R.id.textViewDropoff) {
            showQuickBookingPickupDropoff(REQ_QUICK_BOOK_DROPOFF, true);
        } else if(id == R.id.textViewPaytype) {
            requestCode = REQ_PAY_TYPES;
            Intent i = new Intent(this, SeldalioSharedPayTypeActivity.class);
            // Tap on the pay type label. For card with 3-D support, the tag is set only when no
            // saved cards exist (see setPaymentType): a null tag opens the saved card list, while
            // a 'new card' label only shows a hint. Card without 3-D support and other pay types
            // open the pay type screen.
            if(job.paymentType == 1) {
                if (SeldalioSharedApplication.getInstance().isCard3dSupported()) { // if card 3-d then show card dialog
                    if (tvPayType.getTag() == null) {
                        showCardListDialog();
                    } else if(tvPayType.getText().toString().equalsIgnoreCase(getString(R.string.new_card))) {
                        Toast.makeText(this, R.string.tap_book_enter_card_details, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Intent in = new Intent(this, SeldalioSharedPayTypeActivity.class);
                    Integer pt = job.paymentType;
                    in.putExtra("PAY_TYPE", pt);
                    in.putExtra("SAVEBACK", false);
                    in.putExtra("QUICK_SET", true);
                    in.putExtra("INVOKE_VALIDATION", invokeValidation);
                    startActivityForResult(in, requestCode);
                }
            } else {
                i.putExtra("PAY_TYPE", job.paymentType);
                i.putExtra("SAVEBACK", false);
                i.putExtra("INVOKE_VALIDATION", invokeValidation);
                startActivityForResult(i, requestCode);
            }
        } else if(id == R.id.textViewCash) {
            // Inline pay buttons set the pay type first and only then re-evaluate the book button.
            // When quotes are supported, a change of type has already cleared the quote, so the
            // button stays disabled until a new quote arrives.
            setPaymentType(0);
            setReviewConfirmBtnState(canEnableBookButton());
        } else if(id == R.id.textViewCard) {
            setPaymentType(1);
            setReviewConfirmBtnState(canEnableBookButton());
            if(!SeldalioSharedApplication.getInstance().isCard3dSupported() && !job.card.isValid()) {   // if card3d not supported open card details dialog
                requestCode = REQ_PAY_TYPES;
                Intent in = new Intent(this, SeldalioSharedPayTypeActivity.class);
                Integer pt = job.paymentType;
                in.putExtra("PAY_TYPE", pt);
                in.putExtra("SAVEBACK", false);
                in.putExtra("QUICK_SET", true);
                in.putExtra("INVOKE_VALIDATION", invokeValidation);
                startActivityForResult(in, requestCode);
            }
        } else if(id == R.id.textViewAccount) {
            setPaymentType(2);
            setReviewConfirmBtnState(canEnableBookButton());
            if(!job.user.isValid()) {   // if user account not valid open account details screen
                requestCode = REQ_PAY_TYPES;
                Intent in = new Intent(this, SeldalioSharedPayTypeActivity.class);
                Integer pt = job.paymentType;
                in.putExtra("PAY_TYPE", pt);
                in.putExtra("SAVEBACK", false);
                in.putExtra("QUICK_SET", true);
                in.putExtra("INVOKE_VALIDATION", invokeValidation);
                startActivityForResult(in, requestCode);
            }
        } else if(id == R.id.veh_type_holder) {
            // The vehicle screen gets the current type and the full type list. It returns SEL_VT
            // and VT_POSITION, the index used for the capacity lists.
            requestCode = REQ_VEH_TYPE;
            Intent i = new Intent(this, SeldalioSharedVehTypeActivity.class);
            String selVT = job.vehicleType;
            i.putExtra("SEL_VT", selVT);
            ArrayList<String> vt = SeldalioSharedApplication.getInstance().getVehicleTypes();
            i.putStringArrayListExtra("VEH_TYPES", vt);
            i.putExtra("SAVEBACK", false);
            startActivityForResult(i, requestCode);
        } else if(id == R.id.textViewLoyaltyVoucher) {
            // A tap while a voucher is set removes it and re-quotes. A tap with no voucher opens
            // the voucher screen in payment mode, whose result is handled under REQ_VOUCHER.
            if (job.voucherID != null) {
                if (!SeldalioSharedApplication.getInstance().voucherAccepted()) {
                    LOG.i("BOOKER", "VOUCHERS DISABLED");
                    tvLoyaltyVoucher.setVisibility(View.GONE);
                } else {
                    boolean voucherAvailable = SeldalioSharedApplication.getInstance().isVoucherAvailable();
                    tvLoyaltyVoucher.setText(getString(voucherAvailable ? R.string.use_voucher : R.string.add_voucher));
                }
                job.voucherID = null;
                job.voucherVal = 0.0;
                voucher_value = 0.0;
                tvLoyaltyVoucher.setTextColor(getResources().getColor(R.color.SeldalioSecondaryColor));
                tvLoyaltyVoucher.setBackground(getResources().getDrawable(R.drawable.element_border));
                requestQuote();
            }else {
                requestCode = REQ_VOUCHER;
                Intent i = new Intent(this, SeldalioSharedVoucher.class);
                i.putExtra("PAYMENT_MODE", true);
                startActivityForResult(i, requestCode);
            }
        }else if(id == R.id.textViewAdvSettings) {
            // Driver notes are edited in a dialog seeded with job.notes. The string
            // "bookJobDriverNotes" is the tag OnEditDialogDone checks to recognise the result.
            SeldalioSharedEditDialog edf = new SeldalioSharedEditDialog(this, getString(R.string.driver_notes), null, 0, job.notes,"bookJobDriverNotes");
            edf.setClickListener(this);
            edf.setHintText("");
            edf.showNotesFields(false);
            edf.showSetHome(false);
            edf.setNegativeButton(true);
            edf.setNotes("bookJobDriverNotes");
            edf.show();
        } else if(id == R.id.textViewBuddy) {
            // A new buddy dialog is built on each tap and seeded from the job. bDia keeps a
            // reference to it so the contact picker result can fill its fields.
            bDia = new SeldalioSharedBuddyFragment(this, R.style.SeldalioAppCompat_AlertDialog, getSupportFragmentManager());
            bDia.setCanceledOnTouchOutside(true);

            bDia.buddyArriveText = job.buddyArriveText;
            bDia.buddyCompleteText = job.buddyCompleteText;
            bDia.phoneNumberString = job.buddy;
            bDia.buddyNameString = buddyName;

            bDia.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Only a confirmed dialog changes the job. The number comes from the phone
                    // field, the text options are copied only for features the application offers,
                    // and the book button state is checked again afterwards.
                    if (bDia.confirmed) {
                        if (SeldalioSharedApplication.getInstance().canContactBuddy()) {
                            job.buddy = bDia.phoneNumberField.getText().toString();
                            boolean bat = bDia.buddyArriveText;
                            boolean bct = bDia.buddyCompleteText;
                            if (job.buddy.length() > 0 && (bat || bct)) {
                                ((TransitionDrawable) tvBuddy.getBackground()).startTransition(0);
                                tvBuddy.setTextColor(getResources().getColor(R.color.SeldalioPrimaryColor));
                            } else {
                                ((TransitionDrawable) tvBuddy.getBackground()).resetTransition();
                                tvBuddy.setTextColor(getResources().getColor(R.color.SeldalioSecondaryColor));
                            }
                            if (SeldalioSharedApplication.getInstance().buddyArriveText() && bat != job.buddyArriveText) {
                                job.buddyArriveText = bat;
                            }
                            if (SeldalioSharedApplication.getInstance().buddyCompleteText() && bct != job.buddyCompleteText) {
                                job.buddyCompleteText = bct;
                            }
                            buddyName = bDia.buddyName.getText().toString();
                        }
                        setAdvSettings();
                        setReviewConfirmBtnState(canEnableBookButton());

                    }
                }
            });
            bDia.show();

        }else if(id == R.id.textViewAccRefs) {
            Intent i = new Intent(this, SeldalioSharedAccRefActivity.class);
            startActivityForResult(i, REQ_ACC_REFS);
        } else if(id == R.id.buttonBookJob) {
            // Book button: typed reference values are copied into accRefs by index and attached to
            // the job. If validation passes, the booked time is refreshed and the Book request is
            // sent. Any exception on the way sends the user to the bookings list.
            if(job == null) {
                gotoHome(SeldalioDefs.FRAG_POS_PREV_BOOKINGS);
                return;
            }
            try {
                if (accRefs != null) {
                    int size = accRefs.size();

                    LOG.i("BOOKER", "REFERENCE: " + accRefs.size());
                    // accRefs must hold no more entries than the four edit fields, because entry x
                    // reads editAccRef[x].
                    for (int x = 0; x < size; x++) {
                        accRefs.get(x).refValue = editAccRef[x].getText().toString();
                    }

                }

                if(job!=null) {
                    job.references = accRefs;
                }

                if (validateCurrentJob()) {
                    // refresh the booked time before sending the booking
                    job.bookedTime = job.getFormattedTime(this, getFormattedCurrentTime());
                    bookJob();
                }
            } catch (Exception e) {
                gotoHome(SeldalioDefs.FRAG_POS_PREV_BOOKINGS);
            }
        } else if(id == R.id.buttonBookJobQuote) {
            // A quote asked for with a tap is not automatic, so onTaskComplete shows its errors.
            isAutoQuote = false;
            requestQuote();
        } else if(id == R.id.textViewBookJobVia) {
            // With no vias yet this opens the search for a first via directly; otherwise it opens
            // the via dialog.
            manageVia(false);
        }

	}


    /**
     * Lets the user pick a saved card or none. None becomes an empty CreditCard and passes newCard
     * true, so setPaymentType shows the 'new card' label. A chosen card becomes the job's card.
     */
    private void showCardListDialog() {
            SeldalioSharedCardListDialog seldalioSharedCardListDialog = new SeldalioSharedCardListDialog(new SeldalioSharedCardListDialog.CardListSelectListener() {
                @Override
                public void OnCardSelected(CreditCard card) {
                    job.card = card == null ? new CreditCard() : card;
                    job.paymentType = 1;
                    setPaymentType(job.paymentType, card == null);
                }
            }, false, job.card);
            seldalioSharedCardListDialog.show(getSupportFragmentManager(), "CARD_LIST");
    }

    /**
     * Set when the user picks Now and cleared when the time picker opens. preparePickupTime uses
     * its own local variable of the same name instead.
     */
    boolean isNow;

    /**
     * Sets the pickup time for Now. With no advance time limit the stored time is empty. With a
     * limit, now plus the limit plus one minute is stored as yyMMddHHmmss, so a limit of 30 at
     * 14:00 gives 14:31. The styling after setPickupTime runs last, so Now ends up highlighted
     * even when setPickupTime highlighted the time label.
     */
    public void setTimeToNow(){
        isNow = true;
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
        Calendar c = this.getCalender();
        int atl = SeldalioSharedApplication.getInstance().advanceTimeLimit();
        String picupTime = "";
        if (atl > 0) {
            c.add(Calendar.MINUTE, atl+1);
            picupTime = sdf.format(c.getTime());
        }
        setPickupTime(picupTime);
        tvPickupTime.setText(getString(R.string.later));

        tvPickupTimeNow.setTextColor(getResources().getColor(R.color.SeldalioPrimaryColor));
        ((TransitionDrawable) tvPickupTimeNow.getBackground()).startTransition(100);
        tvPickupTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_right, 0);
        tvPickupTime.setTextColor(getResources().getColor(R.color.SeldalioSecondaryColor));
        ((TransitionDrawable) tvPickupTime.getBackground()).resetTransition();
    }

	/**
	 * Disables the book button while the request is pending, then builds a Book request from the
	 * current job. BookJobAsyncListener handles the reply. quoteMode is cleared so a login
	 * prompted by this request retries the booking, not a quote. Card payments use the handler
	 * constructor with two extra flags.
	 */
	private void bookJob() {
        setReviewConfirmBtnState(false);
        Book book = new Book();
		book.initReq(job, true);

		quoteMode = false;
        BookJobAsyncListener bj = new BookJobAsyncListener();
        if(job.paymentType==1){
            jsonBookReqHandler = new JsonReqRespHandler(bj, true, true);
        }else{
            jsonBookReqHandler = new JsonReqRespHandler(bj);
        }
		jsonBookReqHandler.sendJSON(this, book, getString(R.string.making_booking));
	}

    /**
     * Re-evaluates the book button each time the screen returns, for example after a child screen
     * changed the quote state.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setReviewConfirmBtnState(canEnableBookButton());
    }

    /**
     * With no job the button stays disabled; otherwise hasAValidQuote decides.
     */
    private boolean canEnableBookButton() {
        return job == null ? false : hasAValidQuote();
    }

    /**
     * Without quote support any job counts as bookable. With quote support both a price state
     * other than -1 and a quote token are needed. A change of pay type and failed replies reset
     * priceAvailable to -1.
     */
    private boolean hasAValidQuote() {
        return !SeldalioSharedApplication.getInstance().isQuoteSupported() ||
                (job.priceAvailable != -1 && job.jwtQuote!=null );

    }

    /**
     * Takes the job from the application. Without one, the user goes to the bookings list and no
     * controls are built. An unset pay type (-1) becomes the first supported of cash (0), account
     * (2) and card (1), checked in that order.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.drawer_layout_bookjob_updated);
        job = SeldalioSharedApplication.getInstance().currentJob();
        if (job == null) {
            gotoHome(SeldalioDefs.FRAG_POS_PREV_BOOKINGS);
        } else {
            LOG.i("BOOKER", "Job Pay Type = " + job.paymentType);
            if (job.paymentType == -1) {
                boolean cashSupported = SeldalioSharedApplication.getInstance().isCashSupported();
                boolean accountSupported = SeldalioSharedApplication.getInstance().isAccountSupported();
                boolean cardSupported = SeldalioSharedApplication.getInstance().isCardSupported();
                if (cashSupported) {
                    job.paymentType = 0;
                } else if (accountSupported) {
                    job.paymentType = 2;
                } else if (cardSupported) {
                    job.paymentType = 1;
                }
            }

            validationErrCount = 0;
            initControls();
        }
	}

	/**
	 * Handles quote replies sent through jsonQuoteReqHandler. Null, error and offline replies show
	 * an alert unless the quote was automatic. A non-zero access code needs action. A normal reply
	 * copies price, base price, surcharge, voucher value and the quote token into the job before
	 * setQuotation redraws the price.
	 */
	@Override
	public void onTaskComplete(String result) {
	    LOG.i("Booker", "Quote :" + result);
        buttonReviewConfirm.setText(getString(R.string.confirm_booking));
		Book book = new Book();
		Object obj = book.response(result);

		// A null reply means the server could not be reached. priceAvailable -1 keeps the book
		// button disabled.
		if(obj == null) {
            job.priceAvailable = -1;
            if (!isAutoQuote)
			    displayAlertWithCallOption(getString(R.string.conn_server_failed),true);
		} else if(book.isErrorObj(obj)) {
            LOG.i("BOOKER", "QUOTE OR BOOKING ERROR");
			Verb.Error err = (Verb.Error) obj;
            String stdError = err.error;
            String guruLink = err.guruLink;
            String guruText = err.guruText;
            // An error with blank text gets a generic message naming the company, and the price
            // label is reset. When guru text is present it is shown with the error as HTML, with
            // an option to open the guru link.
            if (stdError.trim().length() == 0) {
                tvProQuotation.setText(getString(R.string.not_available));
                tvQuoteText.setText(getString(R.string.quote));
                stdError = getString(R.string.unable_to_proceed) + " " + getString(R.string.company_name);
            }
            if (guruText != null && guruText.trim().length() > 0) {
                String msg = err.error + "<br/><br/>" + guruText;
                if (!isAutoQuote) {
                    displayAlertWithCabGuruOption(msg, guruLink);
                }
            } else {
                if (!isAutoQuote) {
                    displayAlertWithCallOption(stdError, false);
                }
            }
            job.priceAvailable = -1;
		} else if(book.isOfflineObj(obj)) {
			Verb.Offline o = (Verb.Offline) obj;
			String offMsg = o.getOfflineMessage(getString(R.string.system_offline));
            if (!isAutoQuote)
			    displayAlertWithCallOption(offMsg,false);
		} else {
			book.resp = (Book.BookResponse) obj;

			// Access 3 and 4 show fixed messages with a Call option. Access 5 sets quoteMode and
			// starts a login check, whose success asks for the quote again. Any other code is only
			// logged.
			if(book.resp.access != 0) {
				String errorString = "";
				switch (book.resp.access) {
				case 3:
					errorString = getString(R.string.device_blacklisted) + " " + getString(R.string.company_name);
					displayAlertWithCallOption(errorString, true);
					break;
				case 4:
					errorString = getString(R.string.user_not_activated);
					displayAlertWithCallOption(errorString, true);
					break;
				case 5:
					quoteMode = true;
					validateLogin();
					break;
				default:

					break;

				}
				LOG.i("BOOKER", "ACCESS ERROR: " + errorString);
			} else {
					job.priceAvailable = book.resp.priceAvailable;
					job.price = book.resp.price;
					job.basePrice = book.resp.basePrice;
					job.surcharge = book.resp.surcharge;
					job.voucherValue = book.resp.voucherValue;
					job.quoteValue = book.resp.price;
					job.jwtQuote = book.resp.jwtQuote;

					Analytics.trackEvent(getString(R.string.aca_quotation_request));
					setQuotation();
                    if (!SeldalioSharedApplication.getInstance().voucherAccepted()) {
                        LOG.i("BOOKER", "VOUCHERS DISABLED");
                        tvLoyaltyVoucher.setVisibility(View.GONE);
                    }
			}
		}
	}

    /**
     * Current time as yyMMddHHmmss in the time zone named by the timezone string resource; at
     * 14:05:09 the string ends in 140509. It is used as the booked time just before a booking is
     * sent.
     */
    private String getFormattedCurrentTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
        TimeZone tz = TimeZone.getTimeZone(getString(R.string.timezone));
        sdf.setTimeZone(tz);
        Calendar c = Calendar.getInstance(tz);
        return sdf.format(c.getTime());
    }

	/**
	 * Maps pay type codes: 0 cash, 1 card, 2 account. localised picks the display string;
	 * otherwise the fixed lower-case name stored in job.paymentTypeStr is returned. Any other code
	 * gives an empty string.
	 */
	private String getPayTypeString(int pt, boolean localised) {
		String ptStr;
		if(pt == 2) {
			ptStr = (localised) ? getString(R.string.account) : "account";
		} else if(pt == 1) {
			ptStr = (localised) ?getString(R.string.credit_card) : "card";
		} else if(pt == 0) {
			ptStr = (localised) ? getString(R.string.cash) : "cash";
		} else {
			ptStr = "";
		}
		return ptStr;
	}

    /**
     * Returns to the main activity, clearing the activities above it, and asks it to show the
     * fragment at the given position, 0 when none is given. This activity then finishes.
     */
    private void gotoHome(int... id) {
        int fragPos = 0;
        if (id.length > 0) {
            fragPos = id[0];
        }
        Intent i = new Intent(getApplicationContext(), SeldalioSharedActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("SET_FRAG", fragPos);
        LOG.i("BOOKER", "ID = " + i.getIntExtra("SET_FRAG", 17));
        startActivity(i);
        finish();
    }

	/**
	 * Builds the screen in a fixed order: Intent flags, social and drawer views, then, with a job,
	 * each control followed by filling it from the job. isInitialising stays true during the fill,
	 * so showQuoteButton sends no automatic quote. The final showQuoteButton call, made after it
	 * is cleared, can then send one.
	 */
	private void initControls() {
        returnBooking = false;
        invokeValidation = false;
        isInitialising = true;

        Bundle b = getIntent().getExtras();
        if (b != null) {
            returnBooking = b.getBoolean("RETURN_BOOKING", false);
            rebookJob = b.getBoolean("BOOK_AGAIN",false);
            quickBooking = b.getBoolean("QUICK_BOOKING",false);
            showHomeForBack = b.getBoolean("SHOW_HOME_FOR_BACK",false);
        }

        fbButton = (ImageButton)findViewById(R.id.fbButton);
        fbButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                SeldalioSharedApplication.getInstance().openFaceBook();
            }
        });

        twitterButton = (ImageButton)findViewById(R.id.twitterButton);
        twitterButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                SeldalioSharedApplication.getInstance().openTwitter();
            }
        });

        // Each social button is shown only when the application has a non-empty link for it.
        String link = SeldalioSharedApplication.getInstance().getFaceBookLink();
        fbButton.setVisibility(link!=null && link.length()>0 ? View.VISIBLE:View.GONE);
        link = SeldalioSharedApplication.getInstance().getTwitterLink();
        twitterButton.setVisibility(link!=null && link.length()>0 ? View.VISIBLE:View.GONE);


        // The drawer entries in this order; the tapped position goes to gotoHome as the fragment
        // position, so position 0 opens fragment 0 and so on.
        titles = new String[] {  getString(R.string.home),  getString(R.string.bookings),  getString(R.string.fav_address),   getString(R.string.settings), getString(R.string.about)};

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.listview_drawer);
        DrawerTitle = (TextView) findViewById(R.id.drawer_title);  // Title in Drawer

        //Check whether username is set or not
        DrawerTitle.setText(UserInfo.getInstance().getUser().name.length() == 0 ? getString(R.string.welcome):UserInfo.getInstance().getUser().name);

        mMenuAdapter = new MenuListAdapter(this, titles);
        mDrawerContainer = (LinearLayout) findViewById(R.id.drawer_container);
        mDrawerList.setAdapter(mMenuAdapter);
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.side_nav_bar,
                R.string.drawer_open, R.string.drawer_close ) {

            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };

        mDrawerLayout.setDrawerListener(mDrawerToggle);

        highlight_anim =  AnimationUtils.loadAnimation(this, R.anim.fadeout);

		// editBooking and the edit title come from a positive job.replaces, the id of the booking
		// this one replaces; BookJobAsyncListener marks that booking after success.
		if (job != null) {
			viewSaveCancelBookJob = (SeldalioSharedSaveCancelView) findViewById(R.id.viewSaveCancelBookJob);
            editBooking = false;
            String title = getString(R.string.make_a_booking);
            if (job.replaces > 0) {
                editBooking = true;
                title = getString(R.string.edit_booking);
                LOG.i("BOOKER", "EDIT BOOKING TITLE");
            }
			viewSaveCancelBookJob.SetSubTitle(title);
			viewSaveCancelBookJob.SetClickListener(this);
            viewSaveCancelBookJob.DisplayBackWithHomeIcon(true);

			tvPickupTime = (TextView) findViewById(R.id.textViewPickupTime);
			tvPickupTime.setOnClickListener(this);
            tvPickupTimeNow = (TextView) findViewById(R.id.textViewNow);
            tvPickupTimeNow.setOnClickListener(this);

			tvPickup = (TextView) findViewById(R.id.textViewPickup);
			tvPickup.setOnClickListener(this);

			tvDropoff = (TextView) findViewById(R.id.textViewDropoff);
			tvDropoff.setOnClickListener(this);

			tvPayType = (TextView) findViewById(R.id.textViewPaytype);
			tvPayType.setOnClickListener(this);

            tvCash = (TextView) findViewById(R.id.textViewCash);
            tvCash.setOnClickListener(this);
            // Pay buttons are hidden for methods the application does not support. Without card
            // support the pay type detail label is hidden too.
            if (!SeldalioSharedApplication.getInstance().isCashSupported()) {
                tvCash.setVisibility(View.GONE);
            }

            tvCard = (TextView) findViewById(R.id.textViewCard);
            tvCard.setOnClickListener(this);
            if (!SeldalioSharedApplication.getInstance().isCardSupported()) {
                tvCard.setVisibility(View.GONE);
                tvPayType.setVisibility(View.GONE);
            }

            tvAccount = (TextView) findViewById(R.id.textViewAccount);
            tvAccount.setOnClickListener(this);
            if (!SeldalioSharedApplication.getInstance().isAccountSupported()) {
                tvAccount.setVisibility(View.GONE);
            }

			tvVehType = (TextView) findViewById(R.id.textViewVehType);
			tvVehType.setOnClickListener(this);

			veh_type_holder = (LinearLayout) findViewById(R.id.veh_type_holder);
			veh_type_holder.setOnClickListener(this);


            tvAdvSettings = (TextView) findViewById(R.id.textViewAdvSettings);
            tvAdvSettings.setOnClickListener(this);

            tvBuddy = (TextView) findViewById(R.id.textViewBuddy);
            tvBuddy.setOnClickListener(this);

            // The buddy button appears only when a buddy can be contacted and at least one buddy
            // text option is offered.
            if(SeldalioSharedApplication.getInstance().canContactBuddy() && (SeldalioSharedApplication.getInstance().buddyArriveText() || SeldalioSharedApplication.getInstance().buddyCompleteText()))
                tvBuddy.setVisibility(View.VISIBLE);
            else
                tvBuddy.setVisibility(View.GONE);

			// The book button starts disabled. setQuotation and onResume enable it once
			// canEnableBookButton allows it.
			buttonReviewConfirm = (Button) findViewById(R.id.buttonBookJob);
            buttonReviewConfirm.setOnClickListener(this);
            buttonReviewConfirm.setText(R.string.confirm_booking);
            setReviewConfirmBtnState(false);

            buttonQuote = (Button) findViewById(R.id.buttonBookJobQuote);
            buttonQuote.setOnClickListener(this);
            buttonQuote.setVisibility(View.GONE);

            tvProQuotation = (TextView) findViewById(R.id.TextViewProQuotation);
            tvQuoteText = (TextView) findViewById(R.id.textViewQuoteText);
            // Without quote support the price and quote labels are hidden from the start.
            if(!SeldalioSharedApplication.getInstance().isQuoteSupported()) {
                tvProQuotation.setVisibility(View.GONE);
                tvQuoteText.setVisibility(View.GONE);
            }

            tvLoyaltyVoucher = (TextView) findViewById(R.id.textViewLoyaltyVoucher);
            tvLoyaltyVoucher.setOnClickListener(this);
            if (!SeldalioSharedApplication.getInstance().voucherAccepted()) {
                LOG.i("BOOKER", "VOUCHERS DISABLED");
                tvLoyaltyVoucher.setVisibility(View.GONE);
            } else {
                boolean voucherAvailable = SeldalioSharedApplication.getInstance().isVoucherAvailable();
                tvLoyaltyVoucher.setText(getString(voucherAvailable ? R.string.use_voucher : R.string.add_voucher));
            }

            tvBookJobVia = (TextView) findViewById(R.id.textViewBookJobVia);
            tvBookJobVia.setOnClickListener(this);

            // Now starts highlighted. preparePickupTime then either keeps that through
            // setTimeToNow or moves the highlight to the time label through setPickupTime.
            tvPickupTime.setText(getString(R.string.later));

            ((TransitionDrawable) tvPickupTimeNow.getBackground()).startTransition(0);
            tvPickupTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_right, 0);
            tvPickupTimeNow.setTextColor(getResources().getColor(R.color.SeldalioPrimaryColor));

            preparePickupTime(job.pickuptime, true);
            // lastPickup starts as the job's own pickup, so choosing the same address again later
            // does not append its notes a second time. With json false, setPickupDropoff only
            // fills the labels from the addresses' string forms.
            lastPickup = job.pickup;
            setPickupDropoff(job.pickup.toString(), false ,true);
			setPickupDropoff(job.dropoff.toString(), false, false);
			driverNotes = job.notes;
			setAdvSettings();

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

			// Pay type and vehicle are applied only after the reference widgets exist, because the
			// account branch of setPaymentType fills them.
			setPaymentType(job.paymentType);
			setVehicleType(job.vehicleType);
            setVias(true, false);
            isInitialising = false;
            // A return booking opens the time picker at once so a pickup time is chosen straight
            // away.
            if(returnBooking) {
                showPickupTimeView();
            }
		}
        // A quick booking goes straight to the pickup search; its result arrives under
        // REQ_QUICK_BOOK_PICKUP.
        if(quickBooking) {
            showQuickBookingPickupDropoff(REQ_QUICK_BOOK_PICKUP);
        }

        // auto_quote set to "0" turns automatic quotes off before the first showQuoteButton call.
        isAutoQuoteAllowed = !(getString(R.string.auto_quote).equals("0"));
        showQuoteButton();
	}

    /**
     * Opens the search screen for the pickup or the dropoff. It passes the current addresses that
     * are valid, the map centre from the end being edited, and the vehicle type. EDIT_MODE is sent
     * only when editMode's first value is true, as for the address taps in onClick; the start-up
     * call passes none.
     */
    private void showQuickBookingPickupDropoff(int reqCode, boolean... editMode) {
        Intent i = new Intent(this, SeldalioSharedQuickSearchActivity.class);
        i.putExtra("REQ_CODE", reqCode);
        if (reqCode == REQ_QUICK_BOOK_PICKUP) {
            i.putExtra("EDITING_PD", EDITING_PICKUP);
            if (job.pickup.isValid()) {
                i.putExtra("CENTER_MAP_LAT", job.pickup.latitude);
                i.putExtra("CENTER_MAP_LNG", job.pickup.longitude);
                i.putExtra("PICKUP_ADDRESS", job.pickup);
            }
            if (job.dropoff.isValid()) {
                i.putExtra("DROPOFF_ADDRESS", job.dropoff);
            }
            i.putExtra("SELECTED_VEH_TYPE",job.vehicleType);
        }
        if (reqCode == REQ_QUICK_BOOK_DROPOFF) {
            i.putExtra("EDITING_PD", EDITING_DROPOFF);
            if (job.dropoff.isValid()) {
                i.putExtra("CENTER_MAP_LAT", job.dropoff.latitude);
                i.putExtra("CENTER_MAP_LNG", job.dropoff.longitude);
                i.putExtra("DROPOFF_ADDRESS", job.dropoff);
            }
            if (job.pickup.isValid()) {
                i.putExtra("PICKUP_ADDRESS", job.pickup);
            }
            i.putExtra("SELECTED_VEH_TYPE",job.vehicleType);
        }
        if (job != null) {
            i.putExtra("SELECTED_VEH_TYPE",job.vehicleType);
        }
        i.putExtra("QUICK_BOOKING",quickBooking);
        // SHOW_HOME_FOR_BACK goes only with the first launch after start-up and is then cleared,
        // so later searches return normally on back.
        if (showHomeForBack) {
            i.putExtra("SHOW_HOME_FOR_BACK", showHomeForBack);
            showHomeForBack = false;
        }
        boolean isEditing = false;
        if (editMode.length > 0) {
            isEditing = editMode[0];
        }
        if (isEditing) {
            i.putExtra("EDIT_MODE", true);
        }

        startActivityForResult(i, reqCode);
        // Turns off the activity transition so the search screen appears without animation.
        this.overridePendingTransition(0,0);
    }


	/**
	 * Sends a quote request when quotes are supported; the reply comes back in onTaskComplete. A
	 * card pay type first shows the application's card info text. Automatic quotes go out without
	 * a progress message, while tapped ones show 'getting quotation'.
	 */
	private void requestQuote() {
        if(SeldalioSharedApplication.getInstance().isQuoteSupported()){
            LOG.i("BOOKER", "requesting Quote >>");
            // A quote already flagged as in progress is cancelled before a new one is sent.
            if (isQuoteInProgress && jsonQuoteReqHandler != null) {
                isQuoteInProgress = false;
                jsonQuoteReqHandler.cancel(true);
            }
            if(job.paymentType==1){
                String cardInfoText = SeldalioSharedApplication.getInstance().cardInfoText();
                if(cardInfoText != null && cardInfoText.trim().length() > 0){
                    Toast toastCardInfo = Toast.makeText(this, cardInfoText, Toast.LENGTH_LONG);
                    toastCardInfo.setGravity(Gravity.BOTTOM, 0, 80);
                    toastCardInfo.show();
                }
            }
            Book book = new Book();
            book.initReq(job, false);
            jsonQuoteReqHandler = new JsonReqRespHandler(this);
            if(job.paymentType==1){
                jsonQuoteReqHandler = new JsonReqRespHandler(this, false, true);
            }
            // Nothing is sent while the pickup address is empty, since no quote can be given
            // without one.
            if(book.req.pickup.address.length() != 0)	// address not present so cannot get quotation
                jsonQuoteReqHandler.sendJSON(this, book,  isAutoQuote?false:true, isAutoQuote ? null:getString(R.string.getting_quotation));
        }
	}

	private void setAccRefs(int payType, boolean empty) {
		if(payType == 2 && !empty) {
			tvAccRefs.setVisibility(View.VISIBLE);
			String txt = getString(R.string.acc_refs) + "\n";
			tvAccRefs.setText(txt);
		}
	}

	/**
	 * Highlights the driver notes button when the job has notes, or resets it otherwise. The buddy
	 * button is highlighted when a number and an offered text option are set. The buddy highlight
	 * is only switched on here; it is reset where the buddy is edited.
	 */
	private void setAdvSettings() {
		if(job.notes.length() > 0) {
            ((TransitionDrawable) tvAdvSettings.getBackground()).startTransition(0);
            tvAdvSettings.setTextColor(getResources().getColor(R.color.SeldalioPrimaryColor));
		} else {
            ((TransitionDrawable) tvAdvSettings.getBackground()).resetTransition();
            tvAdvSettings.setTextColor(getResources().getColor(R.color.SeldalioSecondaryColor));

		}

        if (job.buddy != null && job.buddy.length() > 0 && (job.buddyCompleteText || job.buddyArriveText) && (SeldalioSharedApplication.getInstance().buddyCompleteText() || SeldalioSharedApplication.getInstance().buddyArriveText())) {
            ((TransitionDrawable) tvBuddy.getBackground()).startTransition(0);
            tvBuddy.setTextColor(getResources().getColor(R.color.SeldalioPrimaryColor));
        }
	}

	/**
	 * Sets the pay type without forcing the 'new card' label, so a 3-D card is taken from the
	 * saved cards when any exist.
	 */
	private void setPaymentType(int pt) {
        setPaymentType(pt, false);
    }

	/**
	 * Stores the pay type in the job, restyles the three pay buttons and the detail label, and
	 * loads account references or picks a card. A change of type drops the held quote. A quote is
	 * then requested, except during a quick booking's start-up; without quote support the button
	 * only gets its confirm text.
	 */
	private void setPaymentType(int pt, boolean newCard) {
		LOG.i("BOOKER", "SETTING PAY TO: " + pt);
        int oldpt = job.paymentType;
		job.paymentType = pt;
		job.paymentTypeStr = getPayTypeString(pt, false);
		getPayTypeString(pt, true);

		tvPayType.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_right, 0);
		tvPayType.setTag(null);
		if (job.paymentType == 2) {
			tvPayType.setVisibility(View.VISIBLE);
            tvAccount.setTextColor(getResources().getColor(R.color.SeldalioPrimaryColor));
            ((TransitionDrawable) tvAccount.getBackground()).startTransition(100);

            tvCard.setTextColor(getResources().getColor(R.color.SeldalioSecondaryColor));
            ((TransitionDrawable) tvCash.getBackground()).resetTransition();

            tvCash.setTextColor(getResources().getColor(R.color.SeldalioSecondaryColor));
            ((TransitionDrawable) tvCard.getBackground()).resetTransition();

			// The label shows the account name when the account is valid. References come from
			// accRefs if already loaded. Otherwise a Credentials request for this account fetches
			// them, and when the reply reports the login valid, they are stored in the job and the
			// application before the rows are filled.
			if (job.user.isValid()) {
				tvPayType.setText(job.user.account);
			} else {
				tvPayType.setText(getString(R.string.setup_account));
			}
			if (job.user.isValid()) {
                if (accRefs != null && accRefs.size()!=0) {
                    setAccRefs();
                } else {
                    Credentials cr = new Credentials();
                    cr.req.account = job.user.account;
                    cr.req.username = job.user.username;
                    cr.req.password = job.user.password;

                    AsyncTaskCompleteListener acl = new AsyncTaskCompleteListener() {

                        @Override
                        public void onTaskComplete(String result) {
                            Credentials cr = new Credentials();
                            Object obj = cr.response(result);
                            if (obj != null && !cr.isErrorObj(obj)) {
                                if (cr.isOfflineObj(obj)) {
                                    String offMsg = ((Verb.Offline) obj).getOfflineMessage(getString(R.string.system_offline));

                                    SeldalioSharedAlertDialogFragment adf = SeldalioSharedAlertDialogFragment.instance(0, offMsg, null, SeldalioSharedAlertDialogFragment.BUTTON_OK, 0);

                                    adf.show(getSupportFragmentManager(), null);
                                } else {
                                    cr.resp = (Credentials.CredentialsResponse) obj;

                                    if(cr.resp.valid) {
                                        job.references = cr.resp.references;
                                        SeldalioSharedApplication.getInstance().setAccRefs(cr.resp.references);
                                        setAccRefs();
                                    }
                                }
                            }
                        }

                    };

                    JsonReqRespHandler jsonReQ = new JsonReqRespHandler(acl);
                    jsonReQ.sendJSON(this, cr, getString(R.string.verifying_credentials));
                }
            }
		}  else if(job.paymentType == 1) {
			tvPayType.setVisibility(View.VISIBLE);
            tvCard.setTextColor(getResources().getColor(R.color.SeldalioPrimaryColor));
            ((TransitionDrawable) tvCard.getBackground()).startTransition(100);
            tvCash.setTextColor(getResources().getColor(R.color.SeldalioSecondaryColor));
            ((TransitionDrawable) tvCash.getBackground()).resetTransition();
            tvAccount.setTextColor(getResources().getColor(R.color.SeldalioSecondaryColor));
            ((TransitionDrawable) tvAccount.getBackground()).resetTransition();
			try{
                // Card and cash both hide every account reference row; a null row is skipped.
                for(int a=0;a<linLayoutAccRef.length;a++){
                    if(linLayoutAccRef[a]!=null) {
                        linLayoutAccRef[a].setVisibility(View.GONE);
                    }
				}
			}catch(Exception e1){
				//nothing to do
            }
            boolean card3d = SeldalioSharedApplication.getInstance().isCard3dSupported();

            // A complete card is shown as it is. With 3-D support and no complete card, no saved
            // cards or newCard gives the 'new card' label. With no saved cards at all, the old
            // label is kept as the tag and the arrow is removed; onClick reads that tag to show a
            // hint instead of the card list. Otherwise the default saved card, or the first one,
            // becomes the job's card.
            if (job.card != null && job.card.isValid()) {
                tvPayType.setText(job.card.getDisplayString(card3d));
            } else if (card3d) {
                Settings s = DefaultSettings.getInstance().getSettings();

                if (s.cards == null || s.cards.size() == 0 || newCard) {
                    boolean hasSomeCards = s.cards != null && s.cards.size() > 0;
                    if (!hasSomeCards) {
                        tvPayType.setTag(tvPayType.getText());
                        tvPayType.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }
                    tvPayType.setText(R.string.new_card);
                } else {
                    CreditCard creditCard = s.getDefaultCard();
                    if (creditCard == null)
                        creditCard = s.cards.get(0);
                    job.card = creditCard;
                    tvPayType.setText(creditCard.getDisplayString(card3d));
                }
            } else {
                // Without 3-D support an incomplete card shows 'set up card'; details are entered
                // in the pay type screen.
                tvPayType.setText(R.string.setup_card);
            }
		} else if(job.paymentType == 0) {
            // Cash needs no details, so the detail label is hidden and cleared.
            tvPayType.setVisibility(View.GONE);

            tvCash.setTextColor(getResources().getColor(R.color.SeldalioPrimaryColor));
            ((TransitionDrawable) tvCash.getBackground()).startTransition(100);

            tvCard.setTextColor(getResources().getColor(R.color.SeldalioSecondaryColor));
            ((TransitionDrawable) tvCard.getBackground()).resetTransition();

            tvAccount.setTextColor(getResources().getColor(R.color.SeldalioSecondaryColor));
            ((TransitionDrawable) tvAccount.getBackground()).resetTransition();

			tvPayType.setText("");
			try{
                for(int a=0;a<linLayoutAccRef.length;a++){
                    if(linLayoutAccRef[a]!=null) {
                        linLayoutAccRef[a].setVisibility(View.GONE);
                    }
				}
			}catch(Exception e1){
				//nothing to do
			}
		}
        if (oldpt != pt) { // pay type changed: the previous quote no longer applies
            showQuoteButton();
            // Clearing the token and price state keeps the book button disabled until a quote for
            // the new pay type arrives.
            job.jwtQuote = null;
            job.priceAvailable = -1;
        }

        // Skipped only while a quick booking is initialising. Otherwise a quote is requested here,
        // even if showQuoteButton above has already sent one.
        if (!quickBooking || !isInitialising) {
            if (SeldalioSharedApplication.getInstance().isQuoteSupported()) {
                requestQuote();
            } else {
                buttonReviewConfirm.setText(getString(R.string.confirm_booking));
            }
        }
	}

    /**
     * Shows one row per job reference: its label, its stored value and a mandatory hint where
     * required. job.references must hold at most four entries, one per row.
     */
    private void setAccRefs() {
        accRefs = job.references;
        LOG.i("BOOKER", "ACCREF: " + (accRefs == null ? 0 : accRefs.size()));
        if (accRefs != null) {
            int size = accRefs.size();
            for(int i = 0; i < size; i++){
                linLayoutAccRef[i].setVisibility(View.VISIBLE);
                References r = accRefs.get(i);
                if(r.mandatory){
                    editAccRef[i].setHint(R.string.mandatory);
                }
                editAccRef[i].setText(r.refValue);
                tvAccRef[i].setText(r.reference);
            }
        }
    }

    /**
     * driverNotes is the working copy; job.notes is what setAdvSettings and the booking request
     * read.
     */
    private void setJobDriverNotes() {
	    job.notes = driverNotes;
    }

	/**
	 * Sets the pickup label (pup true) or the dropoff label. With json true, addStr is parsed into
	 * an Address and stored in the job. A null parse leaves the job's address as it was and puts
	 * the 'choose' prompt in the label. A label that changes, ignoring case, refreshes the quote.
	 */
	private void setPickupDropoff(String addStr, boolean json, boolean pup) {
		String temp = "";
		if(json) {
			Address add = new Gson().fromJson(addStr, Address.class);
            if (add != null && add.premise != null && add.premise.length() > 0 && !add.toString().startsWith(add.premise + " ")) {
                add.address = add.premise + " " + add.address;
            }
			LOG.i("BOOKER", add == null ? "null address" : "address =" + add.toString());
			if (add != null) {
				temp = add.toString();
                if(pup) {
                    boolean pupUpdated = false;
                    // Only a pickup that differs from lastPickup counts as new, so reselecting the
                    // same pickup does not repeat its notes.
                    if(!lastPickup.isEqualTo(add)) {
                        pupUpdated = true;
                        lastPickup = add;
                    }

                    job.pickup = add;
                    if (pupUpdated && add.notes != null && add.notes.length() > 0) {
                        // Address notes are appended on a new line, so driver notes "N1" and
                        // address notes "N2" become "N1\nN2"; empty driver notes take the address
                        // notes alone.
                        driverNotes = driverNotes + (driverNotes.length() > 0 ? "\n"+add.notes : add.notes);
                        setJobDriverNotes();
                        setAdvSettings();
                    }
                }else {
                    job.dropoff = add;
                }
			}
		} else {
			temp = addStr;
		}

        boolean pdq = false;
		if(pup) {
			String pt = tvPickup.getText().toString();
            if(job.pickup.isValid()) {

            }
			if(pt.compareToIgnoreCase(temp) != 0)
				pdq = true;
            tvPickup.setText(temp.length() == 0? getString(R.string.choose_pickup_address) : temp);
		} else {
			String dt = tvDropoff.getText().toString();
            if(job.dropoff.isValid()) {

            }
            if(dt.compareToIgnoreCase(temp) != 0)
                pdq = true;
            tvDropoff.setText(temp.length() == 0? getString(R.string.choose_dropoff_address) : temp);
		}
        if(pdq)
            showQuoteButton();
	}

    /**
     * Stores the raw yyMMddHHmmss time, which may be empty, and refreshes the quote only when it
     * differs from the old one, ignoring case. The label shows the job's formatted time, or
     * 'later' when that is empty. Only a non-empty formatted time highlights the label and
     * un-highlights Now.
     */
    private void setPickupTime(String pickupTime) {
        String _pt = job.pickuptime;
        job.pickuptime = pickupTime;
        if(_pt.compareToIgnoreCase(pickupTime) != 0) {
            showQuoteButton();
        }
        boolean invert = true;
        String txt = job.getFormattedPickupTime(this);
        if (txt == null || txt.length() == 0 ) {
            txt = getString(R.string.later);
            invert = false;
        }
        tvPickupTime.setText(txt);

        if (invert) {
            tvPickupTime.setTextColor(getResources().getColor(R.color.SeldalioPrimaryColor));
            ((TransitionDrawable) tvPickupTime.getBackground()).startTransition(100);
            tvPickupTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_right_dark, 0);

            tvPickupTimeNow.setTextColor(getResources().getColor(R.color.SeldalioSecondaryColor));
            ((TransitionDrawable) tvPickupTimeNow.getBackground()).resetTransition();
        }
    }

    /**
     * Chooses the first pickup time. A positive advance time limit hides Now and defaults the time
     * to now plus the limit. Return, edited and rebooked jobs whose stored time is before now plus
     * the limit are moved: to Now with no limit, otherwise to now plus the limit. With limit 0 at
     * 14:00, a stored 13:30 becomes Now and a stored 15:00 stays.
     */
    private void preparePickupTime(String pickupTime, boolean init) {
        LOG.i("BOOKER", "PICKUP TIME: " + pickupTime);
        String _pickupTime = pickupTime;
        boolean isNow = true;
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
        sdf.setTimeZone(TimeZone.getTimeZone(getString(R.string.timezone)));
        int atl = SeldalioSharedApplication.getInstance().advanceTimeLimit();
        tvPickupTimeNow.setVisibility(View.VISIBLE);
        // This replaces _pickupTime, so with a positive limit a stored time that is still ahead is
        // not kept by the checks below either.
        if (atl > 0) {
            isNow = false;
            tvPickupTimeNow.setVisibility(View.GONE);
            Calendar c = this.getCalender();
            c.add(Calendar.MINUTE, atl);
            _pickupTime = sdf.format(c.getTime());
        }
        if(init) {
            try {
                Calendar c = this.getCalender();
                // A return booking's stored time is always parsed. An unparsable one, such as an
                // empty string, throws and is logged, and the choice made so far stands.
                if (returnBooking) {
                    Date _c = sdf.parse(pickupTime);
                    c.add(Calendar.MINUTE, atl);
                    if (_c.before(c.getTime())) {
                        if (atl == 0) {
                            isNow = true;
                        } else {
                            isNow = false;
                            c = this.getCalender();
                            c.add(Calendar.MINUTE, atl);
                            _pickupTime = sdf.format(c.getTime());
                        }
                    } else {
                        isNow = false;
                    }
                } else if ((editBooking || rebookJob) && !returnBooking) {
                    // Edited or rebooked jobs are checked only when a time is stored. With an
                    // empty time, a new job, or limit 0, isNow stays true and Now is selected.
                    LOG.i("BOOKING", "PREPARING REBOOK TIME 1");
                    if (pickupTime.length() > 0) {
                        LOG.i("BOOKING", "PREPARING REBOOK TIME 2");
                        Date _c = sdf.parse(pickupTime);
                        c.add(Calendar.MINUTE, atl);
                        if (_c.before(c.getTime())) {
                            if (atl == 0) {
                                isNow = true;
                            } else {
                                isNow = false;
                                c = this.getCalender();
                                c.add(Calendar.MINUTE, atl);
                                _pickupTime = sdf.format(c.getTime());
                            }
                        } else {
                            isNow = false;
                            LOG.i("BOOKING", "REBOOK TIME PREPARED");
                        }
                    }
                }
            } catch (Exception e) {
                LOG.i("BOOKER", "Error in preparePickupTime " + e.getMessage());
            }
        }
        // isNow chooses between the computed time and setTimeToNow, which also restyles the Now
        // and time buttons.
        if(!isNow) {
            setPickupTime(_pickupTime);
        } else {
            setTimeToNow();
        }
    }

    /**
     * Calendar at the current instant in the time zone named by the timezone string resource.
     */
    private Calendar getCalender(){
        TimeZone tz = TimeZone.getTimeZone(getString(R.string.timezone));
        return Calendar.getInstance(tz);
    }

	/**
	 * Sets the vehicle type, falling back to 'any vehicle' when it is null or empty. It shows the
	 * type's image and label. Capacities are reloaded from the application lists at
	 * selectedVehType unless that is -1. The 'any vehicle' type always uses index 0.
	 */
	private void setVehicleType(String vt) {
		LOG.i("BOOKER", "VEHICLE TYPE: " + vt);
		if(vt == null || vt.length() == 0)
			vt = getString(R.string.any_vehicle);
		job.vehicleType = vt;
        if(job.vehicleType!=null && job.vehicleType.equalsIgnoreCase( getString(R.string.any_vehicle)))
        {
            selectedVehType = 0;
        }
		((ImageView) findViewById(R.id.vehImage)).setImageBitmap(SeldalioSharedApplication.getInstance().getVehicleTypeImage(vt.toLowerCase()));
        if(selectedVehType!=-1) {
            job.passengerCapacity = SeldalioSharedApplication.getInstance().getVehiclePassengers().get(selectedVehType);
            job.luggageCapacity = SeldalioSharedApplication.getInstance().getVehicleLuggage().get(selectedVehType);
        }
        ((TextView) findViewById(R.id.tvLuggageCapacity)).setText("" + job.luggageCapacity);
        ((TextView) findViewById(R.id.tvPassengerCapacity)).setText("" + job.passengerCapacity);
		tvVehType.setText(vt);
	}

    /**
     * Opens the date/time dialog, limited by the advance time limit and seeded with the last
     * chosen time. On dismissal a non-empty result becomes the pickup time and the remembered
     * choice; an empty result leaves both unchanged.
     */
    private void showPickupTimeView() {

        final SeldalioSharedDateTimeDialog dtDia = new SeldalioSharedDateTimeDialog(this, R.style.SeldalioAppCompat_TimePicker);
        dtDia.setCanceledOnTouchOutside(true);
        int atlOffset=SeldalioSharedApplication.getInstance().advanceTimeLimit();
        dtDia.setATLoffset(atlOffset);
        if(lastselectedTime.equals("")){
            Log.i("BOOKER","lastselectedTime: "+lastselectedTime);
            lastselectedTime=job.pickuptime;
        }
        dtDia.dateTimeOutput=lastselectedTime;


        LOG.i("BOOKER","dateTimeOutput: "+dtDia.dateTimeOutput);

        dtDia.editBooking = editBooking;
        dtDia.contextFragmentManager = getSupportFragmentManager();


        dtDia.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                    if (dtDia.dateTimeOutput != null && dtDia.dateTimeOutput.length() > 0) {
                        LOG.i("BOOKER", "onDismiss CALENDAR dateTimeDialog" + dtDia.dateTimeOutput);

                        setPickupTime(dtDia.dateTimeOutput);
                        lastselectedTime = dtDia.dateTimeOutput;
                    }
            }
        });
        dtDia.show();
    }

	/**
	 * Checks the job before booking and shows at most one alert. It returns true only when nothing
	 * failed. invokeValidation is cleared first and set again only for account or card detail
	 * failures.
	 */
	private boolean validateCurrentJob() {
        invokeValidation = false;
		String errorString = "";
		boolean error = false;
		// Each check runs only while no earlier one failed, so the first failure decides the
		// message. The order is: pickup, dropoff, same ends, pay type, account, card.
		if(!job.pickup.isValid() && !error) {
			error = true;
			errorString = getString(R.string.invalid_pickup);
		}
		if(!job.dropoff.isValid() && !error) {
			// A missing dropoff fails only when the application requires a destination, or for
			// card payments when a destination is required for cards.
			if(SeldalioSharedApplication.getInstance().isDestinationRequired() ||
                    (job.paymentType == 1 && SeldalioSharedApplication.getInstance().isDesitnationRequiredForCard())) {
                error = true;
                errorString = getString(R.string.invalid_dropoff);
            }
        }
		// Pickup and dropoff are compared by their string form. Identical ends are accepted only
		// when the job has vias.
		if(job.pickup.toString().equals(job.dropoff.toString()) && job.vias.getCount() == 0 && !error) {
			error = true;
			errorString = getString(R.string.pup_doff_add_cannot_same);
		}
		if(job.paymentType == -1 && !error) {
			error = true;
			errorString = getString(R.string.missing_pay_type);
        }
        if(job.paymentType == 2 && !error) {
            if(!job.user.isValid() && !error) {
                error = true;
                invokeValidation = true;
                errorString = getString(R.string.invalid_acc_info);
            }
            if (!error) {
                // Every account reference must pass its own isValid check; the first failure stops
                // the loop.
                for (References r : job.references) {
                    if (!r.isValid()) {
                        error = true;
                        errorString = getString(R.string.mandatory_acc_refs_missing);
                        break;
                    }
                }
            }
		} else if (!SeldalioSharedApplication.getInstance().isCard3dSupported() && job.paymentType == 1 && !error) {
            if (!job.card.isValid()) {
                if (!error) {
                    error = true;
                    invokeValidation = true;
                    errorString = getString(R.string.invalid_card_details);
                }
            }
		}

        if(error) {
			validationErrCount++;
            SeldalioSharedAlertDialogFragment adf;
			// Every CALL_ERR_COUNT-th failure offers a Call button with this activity as listener,
			// and the count restarts.
			if  (validationErrCount >= CALL_ERR_COUNT) {
				validationErrCount = 0;
				adf = SeldalioSharedAlertDialogFragment.instance(0, errorString, null, SeldalioSharedAlertDialogFragment.BUTTON_OKCALL, 0);
				adf.setClickListener(this);
			} else {
				adf = SeldalioSharedAlertDialogFragment.instance(0, errorString, null, SeldalioSharedAlertDialogFragment.BUTTON_OK, 0);
			}
			adf.show(getSupportFragmentManager(), null);
		}
		return error ? false : true;
	}

    /**
     * Asks before discarding the job. YES reaches onAlertDialogDone, which goes to the saved
     * drawer position.
     */
    private void warnAndFinish() {
        SeldalioSharedAlertDialogFragment adf = SeldalioSharedAlertDialogFragment.instance(0,
                getString(R.string.job_details_will_be_lost_continue), null, SeldalioSharedAlertDialogFragment.BUTTON_YESNO, 0);
        adf.setClickListener(this);
        adf.show(getSupportFragmentManager(), null);
    }

    /**
     * Shows the quote labels only with quote support. With support, when the pickup is valid, the
     * dropoff is valid where required, a pay type is set and a time exists under an advance limit,
     * an automatic quote is sent. This is skipped while initialising or with automatic quotes off.
     * An incomplete job hides the quote button.
     */
    private void showQuoteButton() {

        if(!SeldalioSharedApplication.getInstance().isQuoteSupported()) {
            buttonQuote.setVisibility(View.GONE);
            tvProQuotation.setVisibility(View.INVISIBLE);
            tvQuoteText.setVisibility(View.INVISIBLE);
            LOG.i("BOOKER", "INVALID: " + SeldalioSharedApplication.getInstance().isQuoteSupported());
        } else {
            tvProQuotation.setVisibility(View.VISIBLE);
            tvQuoteText.setVisibility(View.VISIBLE);

            boolean pickupTimeValid = true;

            if (SeldalioSharedApplication.getInstance().advanceTimeLimit() > 0 && job.pickuptime.length() == 0) {
                pickupTimeValid = false;
            }

            boolean destValid = true;
            if (SeldalioSharedApplication.getInstance().isDestinationRequired() && !job.dropoff.isValid())
                destValid = false;

            if (job.pickup.isValid() && destValid && job.paymentType != -1 && pickupTimeValid) {

                if (isAutoQuoteAllowed && !isInitialising && SeldalioSharedApplication.getInstance().isQuoteSupported()) {
                    isAutoQuote = true;
                    requestQuote();
                }
            } else {
                LOG.i("BOOKER", "INVALID: " + job.pickup.isValid() + " " + destValid + " " + (job.paymentType != -1) + " " + pickupTimeValid);
                buttonQuote.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the held quote when quotes are supported and priceAvailable is not -1, and
     * re-evaluates the book button. The price label shows price minus voucher value with two
     * decimals. The caption depends on priceAvailable: 1 fixed, 2 or 4 estimated, anything else
     * plain quote. 0 shows 'not available' instead of a figure.
     */
    private void setQuotation(){
        if(SeldalioSharedApplication.getInstance().isQuoteSupported()) {
            if (job.priceAvailable > -1) {
                tvProQuotation.setClickable(false);
                setReviewConfirmBtnState(canEnableBookButton());

                job.getFormattedPrice(this);
                // A price of 12.50 with a voucher value of 2.00 gives a quote price of 10.50.
                double quotePrice = job.price - job.voucherValue;
                String price = String.format("%.2f", quotePrice);
                String quoteStr;
                if (job.priceAvailable==1) {
                    quoteStr=getString(R.string.fixed_price);
                } else if(job.priceAvailable == 2 || job.priceAvailable == 4) {
                    quoteStr = getString(R.string.estimated_price);
                } else {
                    quoteStr = getString(R.string.quote);
                }
                if (job.priceAvailable != 0) {
                    tvProQuotation.setText(price);

                    // A positive surcharge adds an asterisk to the caption and makes the caption
                    // tappable to explain it.
                    if (job.surcharge > 0) {
                        quoteStr = quoteStr + "*";
                        tvQuoteText.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showSurchargeInfo();
                            }
                        });
                    }
                } else {
                    tvProQuotation.setText(getString(R.string.not_available));
                }

                tvQuoteText.setText(quoteStr);
                double finalTotal = quotePrice;
                // Estimated (2 or 4) and unavailable (0) prices keep the plain confirm text.
                // Otherwise the total is shown on the button and never goes below zero, so a price
                // of 10.00 with a voucher of 12.00 shows 0.00.
                if (job.priceAvailable == 2 || job.priceAvailable == 4  || job.priceAvailable == 0) {
                    buttonReviewConfirm.setText(getString(R.string.confirm_booking));
                } else {
                    if (finalTotal <= 0) {
                        finalTotal = 0;
                    }
                    buttonReviewConfirm.setText(getString(R.string.book_with_total) + ": " + getString(R.string.currency_sym) + String.format("%.2f", finalTotal));
                }


            }
        }
    }

    /**
     * Shows the surcharge note. If the string has a %1 placeholder it is formatted with the
     * surcharge to two decimals, so 1.5 shows as 1.50. Any formatting exception is swallowed.
     */
    private void showSurchargeInfo(){
        try {
            String sinfo = getString(R.string.surcharge_inc_in_price);
            if (sinfo.contains("%1")) {
                sinfo = getString(R.string.surcharge_inc_in_price, "" + String.format("%.2f", job.surcharge));
            }
            Toast t = Toast.makeText(this, sinfo, Toast.LENGTH_LONG);
            t.setGravity(Gravity.TOP, 0, 100);
            t.show();
        } catch(Exception e) {

        }
    }

    /**
     * Adds the pickup, a valid dropoff and each via to the recent addresses. It then opens the
     * bookings list with VIEW_JOB_DONE carrying the new job id and finishes this activity.
     */
    private void showBookedView() {
        Recents.getInstance().add(job.pickup);
        if (job.dropoff.isValid()) {
            Recents.getInstance().add(job.dropoff);
        }
        int vc = job.vias.getCount();
        if (vc > 0) {
            for (int i=0; i < vc; i++) {
                Recents.getInstance().add(job.vias.getAddress(i));
            }
        }
        int id = job.jobid;
        Intent i = new Intent(getApplicationContext(), SeldalioSharedActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("SET_FRAG", SeldalioDefs.FRAG_POS_PREV_BOOKINGS);
        i.putExtra("VIEW_JOB_DONE", id);
        startActivity(i);
        finish();
    }

    /**
     * Error alert with OK and Call buttons. This activity is the listener, so Call leads to
     * contactTaxiCompany; hideHelp removes the need-help line.
     */
    private void displayAlertWithCallOption(String errorString, boolean hideHelp) {
        SeldalioSharedAlertDialogFragment adf = SeldalioSharedAlertDialogFragment.instance(0, errorString, getString(R.string.error), SeldalioSharedAlertDialogFragment.BUTTON_OKCALL, 0);
        if(hideHelp) {
            adf.SetHideNeedHelpMsg();
        }
        adf.setClickListener(this);
        adf.show(getSupportFragmentManager(), null);
    }

    /**
     * Yes/no alert whose message is shown as HTML. YES opens the guru link in a browser; NO just
     * closes.
     */
    private void displayAlertWithCabGuruOption(String errorString, final String cabGuruLink) {
        SeldalioSharedAlertDialogFragment adf = SeldalioSharedAlertDialogFragment.instance(0, errorString, null, SeldalioSharedAlertDialogFragment.BUTTON_YESNO, 0);
        adf.ShowHtmlText();
        adf.setClickListener(new SeldalioSharedAlertDialogFragment.AlertDialogListener() {
            @Override
            public void onAlertDialogDone(int requestId, int buttons, int clicked) {

                if(clicked == SeldalioSharedAlertDialogFragment.ALERT_YES)
                    openCabguruLink(cabGuruLink);
            }
        });
        adf.show(getSupportFragmentManager(), null);
    }

    private void openCabguruLink(String cabGuruLink) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(cabGuruLink));
        // NEW_TASK with MULTIPLE_TASK opens the link in a separate task from this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        startActivity(intent);
    }


    /**
     * With no vias and no pending search result, the search for a first via opens directly.
     * Otherwise the full-screen via dialog edits the list, and setVias runs when it is dismissed.
     */
    private void manageVia(final boolean fromResult) {
        if(job.vias.getCount() == 0 && !fromResult) {
            Intent i = new Intent(this, SeldalioSharedQuickSearchActivity.class);
            i.putExtra("REQ_CODE", REQ_QUICK_BOOK_VIA);
            i.putExtra("VIA_INDEX", -1);
            i.putExtra("VIA_TOTAL_COUNT", job.vias.getCount());
            i.putExtra("SELECTED_VEH_TYPE",job.vehicleType);
            i.putExtra("QUICK_BOOKING",true);
            startActivityForResult(i, REQ_QUICK_BOOK_VIA);
        } else {
            final SeldalioSharedViaDialog viaDlg = new SeldalioSharedViaDialog(this, R.style.ViaDialogSlide, job, REQ_QUICK_BOOK_VIA);
            viaDlg.setCanceledOnTouchOutside(true);
            viaDlg.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            LOG.i("BOOKER", "VIAS: " + job.vias.getCount() + " , PICKUP: " + job.vias.getPickup());

            viaDlg.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    LOG.i("BOOKER", "onDismiss manageVia");
                    setVias(false, fromResult);
                }
            });
            viaDlg.show();
        }
    }

    /**
     * Sets the via button to the via count and its highlight, or to 'add via' when empty. The
     * quote refreshes when the count changed after the dialog, or after a search result even with
     * an unchanged count. For example, viaCount 0 with one via added gives vc 1, so viaCount
     * becomes 1 and showQuoteButton runs. The start-up call never refreshes.
     */
    private void setVias(boolean onStart, boolean fromResult) {
        if (job != null && job.vias != null) {
            int vc = job.vias.getCount();
            String bText = getString(R.string.via);
            if (vc > 0) {
                if (vc == 1) {
                    String s = bText + " " + job.vias.getAddress(0).toString();
                } else {
                    getString(R.string.via_addresses);
                }
                tvBookJobVia.setText(vc + " via(s)");
                ((TransitionDrawable) tvBookJobVia.getBackground()).startTransition(100);

                tvBookJobVia.setTextColor(getResources().getColor(R.color.SeldalioPrimaryColor));
            } else {
                tvBookJobVia.setText(R.string.add_via);
                ((TransitionDrawable) tvBookJobVia.getBackground()).resetTransition();
                tvBookJobVia.setTextColor(getResources().getColor(R.color.SeldalioSecondaryColor));
            }

            if ((!onStart && (vc != viaCount)) || (fromResult && vc == viaCount)) {
                viaCount = vc;
                showQuoteButton();
            }
        }
    }

    /**
     * Enables or disables the book button and dims it to match, so its state is visible.
     */
    private void setReviewConfirmBtnState(boolean shouldBeEnabled) {
        buttonReviewConfirm.setEnabled(shouldBeEnabled);
        buttonReviewConfirm.setAlpha(shouldBeEnabled ? ALPHA_ENABLED_STATE : ALPHA_DISABLED_STATE);
    }

    /**
     * After the 3-D dialog closes, asks the server for the booking's payment status by uuid,
     * adding the job id when one is known. Null, error and offline replies fall back to the
     * progress dialog. An authorised payment updates the job and shows the booking. An
     * unauthorised one waits in the progress dialog if the payment page had loaded; otherwise the
     * local record is deleted.
     */
    private void resolveCardBookingStatus (boolean afterPayment, final boolean initialUrlLoaded, final long jobDbId) {

        ResolveStatus rs = new ResolveStatus();
        rs.req.uuid = job.jobuuid;
        if (job.jobid > 0) {
            rs.req.job = job.jobid;
        }
        AsyncTaskCompleteListener acl = new AsyncTaskCompleteListener() {
            @Override
            public void onTaskComplete(String result) {
                LOG.i("BOOKER", "resolveCardBookingStatus result: " + result);
                ResolveStatus rs = new ResolveStatus();
                Object obj = rs.response(result);

                if (obj == null) {
                    showCardProgressDialog(jobDbId);
                } else if (rs.isErrorObj(obj)) {
                    showCardProgressDialog(jobDbId);
                } else if (rs.isOfflineObj(obj)) {
                    showCardProgressDialog(jobDbId);
                } else {
                    boolean authorised = false;
                    try {
                        rs.resp = (ResolveStatus.ResolveStatusResponse) obj;

                        // Only the first status and resolve entries are read. A card-declined
                        // cancel reason or a missing resolve list leaves authorised false. An
                        // exception in this block is only logged.
                        if (rs.resp.status != null && rs.resp.status.get(0).cancelReason != SeldalioSharedCardPayProgressDialog.PUSH_NOTIF_CANCEL_REASON_CARD_DECLINED
                                && rs.resp.resolve != null) {
                            authorised = rs.resp.resolve.get(0).isAuthorised();
                        }

                        if (authorised) {
                            LOG.i("BOOKER", "resolveCardBookingStatus authorised");
                            job = SeldalioSharedCardPayProgressDialog.updateResolveStatus(rs.resp);
                            boolean makeCardDefault = SeldalioSharedCardPayProgressDialog.promptCardDefault();
                            if (makeCardDefault) {
                                SeldalioSharedCardPayProgressDialog.resetPromotCardFlag();
                                promptMakeCardDefaultAndShowBookedView();
                            } else {
                                showBookedView();
                            }
                        } else {
                            if (initialUrlLoaded) {
                                showCardProgressDialog(jobDbId);
                            } else {
                                // The payment page never loaded, so the booking stored locally
                                // before the dialog is deleted by its database id.
                                JobBookings.getInstance().delete((int)jobDbId, true);
                            }
                        }

                    } catch (Exception e) {
                        LOG.i("BOOKER", "Error in resolveCardBookingStatus on task complete " + e.getMessage());
                    }
                }
            }
        };

        JsonReqRespHandler jsonReQ = new JsonReqRespHandler(acl);
        jsonReQ.sendJSON(this, rs, true, null);
    }

    /**
     * Offers to make the card the default only when exactly one card is saved. YES marks it
     * default, sets the default pay type to card (1) and saves the settings. Every path ends in
     * showBookedView.
     */
    private void promptMakeCardDefaultAndShowBookedView() {
        final List<CreditCard> cards = DefaultSettings.getInstance().getSettings().cards;
        if (cards == null || cards.size() != 1) {
            showBookedView();
        } else {
            SeldalioSharedAlertDialogFragment adf = SeldalioSharedAlertDialogFragment.instance(0,
                    getString(R.string.set_as_def_payment_type), null, SeldalioSharedAlertDialogFragment.BUTTON_YESNO, 0);
            adf.setClickListener(new SeldalioSharedAlertDialogFragment.AlertDialogListener() {
                @Override
                public void onAlertDialogDone(int requestId, int buttons, int clicked) {
                    if (clicked == SeldalioSharedAlertDialogFragment.ALERT_YES) {
                        cards.get(0).isDefault = true;
                        DefaultSettings.getInstance().getSettings().def_payment_type = 1;
                        DefaultSettings.getInstance().update();
                    }
                    showBookedView();
                }
            });
            adf.show(getSupportFragmentManager(), null);
        }
    }


    /**
     * Shows the progress dialog for an unresolved card payment. When it closes, cancellations and
     * connection errors go to the booking view. A decline, or an updated status of 7 without
     * authorisation, first shows a declined alert whose OK goes to the booking view.
     */
    private void showCardProgressDialog(long jobDbId) {

        seldalioSharedCardPayProgressDialog = new SeldalioSharedCardPayProgressDialog(job, new SeldalioSharedCardPayProgressDialog.ICardProgressDismissListener () {
            @Override
            public void OnProgressDismissed(SeldalioSharedCardPayProgressDialog.DISMISS_STATUS status) {
                switch (status) {
                    case JOB_CANCELLED_ERROR:
                    case JOB_CANCELLED_OK:
                        showBookedView();
                        break;
                    case JOB_STATUS_CARD_DECLINED:
                        displayAlert(getString(R.string.card_pay_declined), true);
                        break;
                    case JOB_STATUS_UPDATED:
                        if (job.jobStatus.status == 7 && !job.authorised) {
                            displayAlert(getString(R.string.card_pay_declined), true);
                        } else {
                            showBookedView();
                        }
                        break;
                    case PROGRESS_ERROR:
                        Toast.makeText(SeldalioSharedBookJobActivity.this, getString(R.string.error_in_connection), Toast.LENGTH_SHORT).show();
                        showBookedView();
                }
            }
        });
        seldalioSharedCardPayProgressDialog.show(getSupportFragmentManager(), "CARDPROGRESS");
    }

    /**
     * Single-button alert; when gotoBookedView is true, OK moves on to the booking view.
     */
    private void displayAlert(String message, final boolean gotoBookedView) {
        SeldalioSharedAlertDialogFragment adf = SeldalioSharedAlertDialogFragment.instance(0, message, null, SeldalioSharedAlertDialogFragment.BUTTON_OK, 0);
        adf.setClickListener(new SeldalioSharedAlertDialogFragment.AlertDialogListener() {
            @Override
            public void onAlertDialogDone(int requestId, int buttons, int clicked) {
                if (gotoBookedView)
                    showBookedView();
            }
        });
        adf.show(getSupportFragmentManager(), null);
    }

    JsonReqRespHandler jsonRegistrationReqHandler;

    /**
     * Sends a Register request with phase 7; the reply is handled by sessionVerificationListener
     * like a login check.
     */
    public void validateSession() {
        Register register = new Register();
        register.req.phase = 7;
        sessionVerificationListener sessVer = new sessionVerificationListener();
        jsonRegistrationReqHandler = new JsonReqRespHandler(sessVer);
        jsonRegistrationReqHandler.sendJSON(this, register, getString(R.string.please_wait_message));

        register.req.updatewithCurrent();
    }


    /**
     * Sends a Register request with phase 4 to check the login. It is skipped while a login dialog
     * is open. The reply goes to sessionVerificationListener, which on success retries the quote
     * or the booking.
     */
    public void validateLogin() {
        if (CSLD == null) {
            Register register = new Register();
            register.req.phase = 4;
            sessionVerificationListener sessVer = new sessionVerificationListener();
            jsonRegistrationReqHandler = new JsonReqRespHandler(sessVer);
            jsonRegistrationReqHandler.sendJSON(this, register, getString(R.string.please_wait_message));

            register.req.updatewithCurrent();
        }
    }

    /**
     * Acts on login and session check replies. Null, offline and error replies only show a toast.
     * registerError above 1 leads to registration or the login dialog. registerError 1 proceeds
     * only when userStatus is 3, and any other value goes to registration.
     */
    private class sessionVerificationListener implements AsyncTaskCompleteListener {

        @Override
        public void onTaskComplete(String result) {
            Log.i("BOOKER", "Session: " + result);
            Register register = new Register();
            Object obj = register.response(result);

            if (obj == null) {
                Toast.makeText(SeldalioSharedBookJobActivity.this, getString(R.string.error_in_connection), Toast.LENGTH_LONG).show();
            } else if (register.isOfflineObj(obj)) {
                LOG.i("BOOKER", "SYSTEM OFFLINE");
                Toast.makeText(SeldalioSharedBookJobActivity.this, getString(R.string.system_offline), Toast.LENGTH_LONG).show();
            } else if (register.isErrorObj(obj)) {
                Toast.makeText(SeldalioSharedBookJobActivity.this, getString(R.string.error_in_connection), Toast.LENGTH_LONG).show();
            } else {
                register.resp = (Register.RegisterResponse) obj;
                if (register.resp.registerError > 1) {
                    switch (register.resp.registerError) {
                        case 8:
                            Toast.makeText(SeldalioSharedBookJobActivity.this, R.string.user_blacklisted, Toast.LENGTH_LONG).show();
                            SeldalioSharedBookJobActivity.this.gotoRegistration();
                            break;
                        case 9:
                            gotoRegistration();
                            break;
                        case 10:
                            Toast.makeText(SeldalioSharedBookJobActivity.this, R.string.too_many_login_attempts, Toast.LENGTH_LONG).show();
                        // Case 10 has no break, so after the toast it falls through to case 11 and
                        // the login dialog is shown.
                        case 11:
                            showLoginDialog();
                            break;
                        case 13:
                            if (register.resp.lockedMins > 0) {
                                Toast.makeText(SeldalioSharedBookJobActivity.this, getString(R.string.user_locked, register.resp.lockedMins), Toast.LENGTH_LONG).show();
                            }
                            showLoginDialog();
                            break;
                    }
                } else if (register.resp.registerError == 1) {
                    // The current user data is updated from the reply before the interrupted quote
                    // or booking is retried.
                    if (register.resp.userStatus == 3) {
                        register.resp.updatewithCurrent();
                        quoteOrBookeAfterLogin();
                    } else {
                        gotoRegistration();
                    }
                } else {
                    gotoRegistration();
                }
            }
        }
    }

    /**
     * Retries whichever request needed the login: a quote when quoteMode is set, otherwise the
     * booking.
     */
    private void quoteOrBookeAfterLogin() {
        if (!quoteMode) {
            bookJob();
        } else {
            requestQuote();
        }
    }

    /**
     * Opens registration on top of a cleared task; this activity is not finished here.
     */
    private void gotoRegistration() {
        Intent i = new Intent(getApplicationContext(), SeldalioSharedRegistrationActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    /**
     * Login dialog while shown. A non-null value blocks both a second dialog and a new check in
     * validateLogin. It is cleared after a successful login.
     */
    SeldalioSharedLoginDialog CSLD = null;

    public void showLoginDialog() {
        if (CSLD == null) {
            LOG.i("BOOKER", "user session/login failed, showing login dialog");
            CSLD = new SeldalioSharedLoginDialog(this, R.style.SeldalioAppCompat_AlertDialog, new SeldalioSharedLoginDialog.LoginDialogResponseListener() {
                @Override
                public void OnLoginOk() {
                    quoteOrBookeAfterLogin();
                    CSLD = null;
                }
            });
            CSLD.show();
        }
    }

	/**
	 * Handles the reply to a booking request. Failure cases set job state and build an error
	 * message. Success copies the job id, price, returned addresses and card payment data into the
	 * job. The job is then stored in JobBookings, any replaced booking is marked, and either the
	 * 3-D dialog or the booking view is shown.
	 */
	private class BookJobAsyncListener implements AsyncTaskCompleteListener {
		@Override
		public void onTaskComplete(String result) {
			LOG.i("Booker", "Book :" + result);
			boolean error = false;
            int errorCode = 0;
			String errorString = "";
			boolean show3dDlg = false;
            String guruLink = null;
            String guruText = null;
            // The button stays disabled here; it comes back only through a new quote or onResume,
            // once canEnableBookButton allows it.
            setReviewConfirmBtnState(false);
			Book book = new Book();
			Object obj = book.response(result);

			if (obj == null) {
				LOG.i("Booker", "Book job NULL  object");
                error = true;

                job.priceAvailable = -1;
				job.jobStatus.status = 0;

                // A null reply is explained by the handler's exception id. SSL and protocol
                // problems give an alert text. A connection problem only toasts and leaves the
                // text empty, so the generic message is shown below.
                int exid = jsonBookReqHandler.getExceptionId();
                if (exid == JsonReqRespHandler.EXCEPTION_SSL_CERT) {
                    errorString = getString(R.string.conn_server_failed) + "\n" + getString(R.string.ssl_problem);
                }
                else if (exid == JsonReqRespHandler.EXCEPTION_PROTOCOL) {
                    errorString = getString(R.string.conn_server_failed);
                }
                else if (exid == JsonReqRespHandler.EXCEPTION_CONNECTION) {
                    Toast.makeText(getApplicationContext(), R.string.timeout_check_booking, Toast.LENGTH_LONG).show();
                }
			} else if (book.isErrorObj(obj)) {
                job.priceAvailable = -1;
                job.jobStatus.status = -1;
				Verb.Error err = (Verb.Error) obj;
				job.error = err.error;
				error = true;
                errorString = err.error;
                guruLink = err.guruLink;
                guruText = err.guruText;
                LOG.i("BOOKER", "BOOKING ERROR: " + errorString);
			} else if (book.isErrorCodeObj(obj)) {
                job.priceAvailable = -1;
                job.jobStatus.status = -1;
                // An error code reply carries a number rather than text; code 72 is handled below
                // by showing the expired-quote alert and asking for a new quote.
                Verb.ErrorCode err = (Verb.ErrorCode) obj;
                error = true;
                errorCode = err.errorCode;
                LOG.i("BOOKER", "BOOKING ERROR: " + errorString);
            } else if (book.isOfflineObj(obj)) {
				LOG.i("Booker", "Book Job - system is offline now");
                job.priceAvailable = -1;
                job.jobStatus.status = -1;
				error = true;
				Verb.Offline o = (Verb.Offline) obj;
				errorString = o.getOfflineMessage(getString(R.string.system_offline));
			} else {
				book.resp = (Book.BookResponse) obj;
				// Access codes as in onTaskComplete. Code 5 starts a login check while quoteMode
				// is false, so a successful login books again.
				if (book.resp.access != 0) {
					switch (book.resp.access) {
					case 3:
						errorString = getString(R.string.device_blacklisted) + " " + getString(R.string.company_name);
						displayAlertWithCallOption(errorString, true);
						break;
					case 4:
						errorString = getString(R.string.user_not_activated);
						displayAlertWithCallOption(errorString, true);
						break;
					case 5:
						validateLogin();
						break;
					default:

						break;
					}
				} else {
					// Addresses returned by the server replace the job's only when valid, and each
					// non-null returned via replaces the via at the same index.
					job.priceAvailable = book.resp.priceAvailable;
                    job.price = book.resp.price;
                    job.jobid = book.resp.jobID;
                    if (book.resp != null && book.resp.pickup != null && book.resp.pickup.isValid()) {
                        job.pickup = book.resp.pickup;
                    }
                    if (book.resp != null && book.resp.dropoff != null && book.resp.dropoff.isValid()) {
                        job.dropoff = book.resp.dropoff;
                    }
                    if (book.resp != null && book.resp.via != null && book.resp.via.size() > 0) {
                        for (int i=0; i<book.resp.via.size(); i++) {
                            Address viaadd = book.resp.via.get(i);
                            if (viaadd != null) {
                                job.vias.setVia(i, viaadd);
                            }
                        }
                    }
                    job.jobStatus.status = 1;


                    // For card payments, authorisation is taken from the reply. With 3-D support
                    // and a payment URL, the status is set to 0 and the 3-D dialog is flagged to
                    // open after the job is stored.
                    if(job.paymentType == 1) {
                        job.authorised = book.resp.authorised;
                        if(SeldalioSharedApplication.getInstance().isCard3dSupported()) {
                            job.payID = book.resp.payID;
                            if (book.resp.payUrl != null && book.resp.payUrl.length() > 0) {
                                job.payUrl = book.resp.payUrl;

                                show3dDlg = true;
                                job.jobStatus.status = 0;
                            }
                        }
                    }
                    if (book.resp.review != null) {
                        job.review = book.resp.review;
                    }
                    Analytics.trackEvent(getString(R.string.aca_booking_wf_complete));
				}


			}
            // Guru text from the booking reply, when present, replaces any taken from the error.
            // With guru text the link alert is shown. Otherwise code 72 shows the expired-quote
            // alert and requests a fresh quote. An empty message becomes a generic text naming the
            // company, shown without the help line.
            if (error) {

                if (book.resp.guruText != null && book.resp.guruText.trim().length() > 0) {
                    guruLink = book.resp.guruLink;
                    guruText = book.resp.guruText;
                }
                if (guruText != null && guruText.trim().length() > 0) {
                    String msg = errorString + "<br/><br/>" + guruText;
                    displayAlertWithCabGuruOption(msg, guruLink);
                } else {
                    if (errorCode == 72) {
                        displayAlert(getString(R.string.quotation_expired), false);
                        requestQuote();
                    } else {
                        boolean hideHelp = false;
                        if (errorString.length() == 0) {
                            errorString = getString(R.string.unable_to_proceed) + " " + getString(R.string.company_name);
                            hideHelp = true;
                        }
                        displayAlertWithCallOption(errorString, hideHelp);
                    }
                }
			} else {
				// Any status above -1 is stored locally first; the database id it returns is
				// needed by the 3-D dialog and later status checks.
				if(job.jobStatus.status > -1) {
						LOG.i("Booker", "Booked Time :" + job.bookedTime);
						JobBookings jb = JobBookings.getInstance();
						int databaseId = jb.insert(job);

                        // mark the replaced job on successful booking
                        try {
                            // The loop stops at the active job whose id equals job.replaces. The
                            // check below repeats the match because the loop can also end on the
                            // last entry without one. The matched job gets status 7 and is saved.
                            if(job.replaces > 0) {
                                Iterator<Map.Entry<Integer, Job>> iter = jb.getActiveJobs().entrySet().iterator();
                                Job j = null;
                                int id = -1;
                                while (iter.hasNext()) {
                                    Map.Entry<Integer, Job> entry = iter.next();
                                    j = entry.getValue();
                                    id = entry.getKey();
                                    if (j.jobid == job.replaces) {
                                        break;
                                    }
                                }
                                if (j != null && id >= 0 && j.jobid == job.replaces) {
                                    j.jobStatus.status = 7;
                                    jb.update(j, id);
                                }
                            }
                        } catch (Exception e) {
                            LOG.i("BOOKER", e.toString());
                        }

                        // The 3-D dialog takes the job and its database id. When it closes,
                        // resolveCardBookingStatus settles the payment.
                        if (show3dDlg) {
                            Analytics.trackEvent(getString(R.string.aca_booking_wf_cc_payment_init));
                            final SeldalioShared3DSecureDialog seldalioShared3DSecureDialog = new SeldalioShared3DSecureDialog(job, databaseId, new SeldalioShared3DSecureDialog.I3DPayment() {

                                @Override
                                public void On3DDialogClosed(boolean afterPayment, boolean initialUrlLoaded, long jobDbId) {
                                    resolveCardBookingStatus(afterPayment, initialUrlLoaded, jobDbId);
                                }
                            }, getString(R.string.card_3d_title));
                            seldalioShared3DSecureDialog.show(getSupportFragmentManager(), "CARD3D");
                        } else {
                            showBookedView();
                        }
				}
			}
		}
	}

	/**
	 * Stores the tapped drawer position and asks before leaving; confirming opens that position in
	 * the main activity.
	 */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            goToHomeFrag = position;
            warnAndFinish();
		}
	}

}
