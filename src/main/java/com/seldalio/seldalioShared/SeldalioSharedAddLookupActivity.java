/*
 * Lets the user search for an address by typing and returns the chosen one to the caller. Each
 * edit of the search field runs searchAndUpdateResults, which sends a Search request through
 * JsonReqRespHandler once the trimmed text is longer than two characters. A newer search cancels
 * the pending one first. onTaskComplete parses the reply and either shows an error, no-results or
 * too-many-results message, or hands the matches to the list adapter. inProgress and jsonReq are
 * shared between these two paths. Tapping a match returns it with result code 1; an address that
 * does not start with a digit first goes through an edit dialog so a house number can be
 * prepended.
 */
package com.seldalio.seldalioShared;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.seldalio.adapters.SeldalioSharedAddressListAdapter;
import com.seldalio.common.Address;
import com.seldalio.communication.AsyncTaskCompleteListener;
import com.seldalio.communication.JsonReqRespHandler;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.utils.LOG;
import com.seldalio.verbs.Search;
import com.google.gson.Gson;

import java.util.List;

public class SeldalioSharedAddLookupActivity extends FragmentActivity implements  View.OnClickListener
	, AsyncTaskCompleteListener, AdapterView.OnItemClickListener, SeldalioSharedEditDialog.EditDialogDoneListener {

	EditText editAddSearchText;
	
	SeldalioSharedSaveCancelView viewSaveCancelTextSearch;
	SeldalioSharedAddressListAdapter addListAdapter;
	
	ListView lvAddSearchResults;
	
	ProgressBar pbAddLookup;
	TextView tvAddLooupError;
	
	/**
	 * Only afterTextChanged does any work, so every keystroke may start a new request and cancel
	 * the previous one.
	 */
	TextWatcher searchTextWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
			searchAndUpdateResults();
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
 
		}
	};
	
	/**
	 * True from the moment a request is sent until onTaskComplete runs or the request is
	 * cancelled; it decides whether jsonReq still needs cancelling.
	 */
	boolean inProgress = false;
	/**
	 * Stays null while no usable result list is shown; onItemClick relies on this to ignore taps.
	 */
	List<Address> addList = null;
	boolean favAddressSearch = false;

    JsonReqRespHandler jsonReq = null;
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.imageButtonBack) {
			// Result code 0 with no data, as opposed to 1 with "SEL_ADDRESS" in
			// finishAndReturnAddress.
			this.setResult(0, null);
			this.finish();
			return;
		}
	}


    @Override
    public void OnEditDialogDone(int which, String editValue, String notes, int position, int groupPosition) {

        // position is the index onItemClick passed into the dialog, so it points into the same
        // addList that was tapped.
        Address add = addList.get(position);

        // A null or empty entry returns the address unchanged; for example "12" with "High Street"
        // becomes "12 High Street".
        if(editValue != null && editValue.length() > 0)
            add.address  = editValue +" " + add.address ;

        finishAndReturnAddress(add);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View clickedView, int position, long id) {

        if(addList == null)
            return;

        String title = getString(R.string.add_house_number);

        Address add = addList.get(position);

        // Addresses without a leading house number ask the user for one first
        if(add.address.matches("^\\d+.*"))
            finishAndReturnAddress(add);
        else {

            // The dialog carries the list position so OnEditDialogDone can find the address again,
            // and this activity receives its result.
            SeldalioSharedEditDialog edf = new SeldalioSharedEditDialog(this, title, null, position);
            edf.setClickListener(this);
            edf.show();
        }


	}

	
	@Override
	public void onTaskComplete(String result) {
		// Progress state is cleared before parsing, so the spinner is hidden on every outcome,
		// including a failed reply.
		inProgress = false;
		pbAddLookup.setVisibility(View.INVISIBLE);
		
		LOG.i("Booker", "Search Results :" + result);

		Search search = new Search();
		Object resp = search.response(result);
		
		// Reset first so that every error branch leaves addList null, and the adapter is cleared
		// at the end.
		addList = null;
		if(resp == null || search.isErrorObj(resp)) {
			lvAddSearchResults.setVisibility(View.INVISIBLE);
			tvAddLooupError.setText(R.string.conn_server_failed);
			tvAddLooupError.setVisibility(View.VISIBLE);
		} else if(!search.isErrorObj(resp)) {
			search.resp = (Search.SearchResponse)resp;
			// count picks the branch: 0 shows no results, anything above ADDRESS_TEXT_MATCH_LIMIT
			// shows too many results, and only counts from 1 up to the limit fill the list.
			if(search.resp.count == 0) {
				lvAddSearchResults.setVisibility(View.INVISIBLE);
				tvAddLooupError.setText(R.string.no_results_found);
				tvAddLooupError.setVisibility(View.VISIBLE);
			} else if(search.resp.count > SeldalioDefs.ADDRESS_TEXT_MATCH_LIMIT) {
				lvAddSearchResults.setVisibility(View.INVISIBLE);
				tvAddLooupError.setText(R.string.too_many_results);
				tvAddLooupError.setVisibility(View.VISIBLE);
			} else {
				tvAddLooupError.setVisibility(View.GONE);
				lvAddSearchResults.setVisibility(View.VISIBLE);
				addList = search.resp.match;
			}
		}
		// Runs on every path, so the adapter always mirrors addList; null empties the list.
		addListAdapter.setData(addList);	
	}

    /**
     * The caller gets the Address as a Gson JSON string under "SEL_ADDRESS" and must deserialize
     * it into the same type.
     */
    private void finishAndReturnAddress(Address add) {
        Gson gson = new Gson();
        String addStr = gson.toJson(add);
        Intent data = new Intent();
        data.putExtra("SEL_ADDRESS", addStr);
        this.setResult(1, data);

        LOG.i("Booker", "Selected Address: " + add.address);

        this.finish();

    }



	/**
	 * Trimmed input of two characters or fewer cancels any pending request and clears the list;
	 * for example "  ab " becomes "ab" and does not search, while "abc" does.
	 */
	private void searchAndUpdateResults() {
		String st = editAddSearchText.getText().toString().trim();
		if(st.length() <= 2) {
			if(inProgress && jsonReq != null) {
				jsonReq.cancel(true);
				inProgress = false;
				pbAddLookup.setVisibility(View.INVISIBLE);
			}
			tvAddLooupError.setVisibility(View.GONE);
			addListAdapter.setData(null);
		} else {
			// The previous request is cancelled before jsonReq is replaced; otherwise the
			// reference to it would be lost.
			if(inProgress && jsonReq != null) {
                jsonReq.cancel(true);
            }

            // A fresh handler is made for each search, with this activity as the listener, so the
            // reply lands in onTaskComplete.
            jsonReq = new JsonReqRespHandler(this);
			LOG.i("Booker", "Searching add : " + st);

			Search search = new Search();
			search.req.address = st;
			// Uses the same limit that onTaskComplete checks against the reply's count.
			search.req.matchlimit = SeldalioDefs.ADDRESS_TEXT_MATCH_LIMIT;
			jsonReq.sendJSON(this, search, false, null);
			
			inProgress = true;
			pbAddLookup.setVisibility(View.VISIBLE);
		}
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below.
        setContentView(R.layout.addlookup);

        viewSaveCancelTextSearch = (SeldalioSharedSaveCancelView)findViewById(R.id.viewSaveCancelViewAddLookup);
        viewSaveCancelTextSearch.SetSubTitle(this.getString(R.string.address_lookup));
        viewSaveCancelTextSearch.SetClickListener(this);

        editAddSearchText = (EditText)findViewById(R.id.editAddLookupText);
        editAddSearchText.addTextChangedListener(searchTextWatcher);
        editAddSearchText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editAddSearchText.requestFocus();

        tvAddLooupError = (TextView)findViewById(R.id.textViewAddLookupError);
        pbAddLookup = (ProgressBar)findViewById(R.id.progressBarAddLookup);
        // Tints the indeterminate spinner opaque red by multiplying its colours.
        pbAddLookup.getIndeterminateDrawable().setColorFilter(0xFFFF0000, PorterDuff.Mode.MULTIPLY);

        addListAdapter = new SeldalioSharedAddressListAdapter(this);
        lvAddSearchResults = (ListView)findViewById(R.id.listViewAddLookupResults);
        lvAddSearchResults.setAdapter(addListAdapter);
        lvAddSearchResults.setOnItemClickListener(this);

        // Only the presence of the "FAV_ADD_SEARCH" key matters; its value is never read.
        Bundle bundle = this.getIntent().getExtras();
        if(bundle != null && bundle.containsKey("FAV_ADD_SEARCH"))
            favAddressSearch = true;
    }
}
