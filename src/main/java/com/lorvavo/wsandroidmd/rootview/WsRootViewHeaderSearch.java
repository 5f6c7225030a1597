/*
 * Provides the patient search header: a text field and a search button that start a server search
 * for patients. A text watcher enables the button and swaps its icon while the field has text. The
 * button and the keyboard's search action both call onSearch. onSearch clears old results,
 * refreshes the host's UI and asks the application's sync object to search. That sync object holds
 * m_updateSearchResults and runs it when results arrive. The callback refreshes the UI, clears the
 * in-progress flag and shows the result count. The last query is kept in a static field and put
 * back into the field whenever the view is created.
 */
package com.lorvavo.wsandroidmd.rootview;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.lorvavo.wsandroidmd.R;
import com.lorvavo.wsandroidmd.WsAndroidMDApplication;
import com.lorvavo.wsandroidmd.database.WsAndroidMDDbAdapter;

import java.util.concurrent.atomic.AtomicBoolean;

public class WsRootViewHeaderSearch extends Fragment {
	Activity m_activity = null;
	LinearLayout m_btSearch = null;
	ImageView m_imgSearch = null;
	private EditText m_etSearchQuery = null;
	/**
	 * Static, so the query survives fragment recreation; it changes only when a non-empty search
	 * starts.
	 */
	private static String m_searchText = "";
	/**
	 * Set when a search request starts and cleared in showSearchResults; while set, onSearch
	 * returns at once.
	 */
	AtomicBoolean m_isSearching = new AtomicBoolean(false);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
        	m_activity = activity;
        } catch (ClassCastException e) {
        }
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {
    	View searchview = inflater.inflate(R.layout.rootview_header_search, container, false);

    	m_btSearch = (LinearLayout)searchview.findViewById(R.id.btSearch);
    	if (m_btSearch != null) {
    		m_btSearch.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	onSearch();
	            }
	        });
    	}
    	
    	m_imgSearch = (ImageView)searchview.findViewById(R.id.imgSearch);
    	
    	m_etSearchQuery = (EditText) searchview.findViewById(R.id.etSearch);
    	// The watcher is added before setText below, so restoring the saved query also sets the
    	// button's state and icon.
    	m_etSearchQuery.addTextChangedListener(new SearchFieldWatcher());
    	
    	// search it on enter press
    	m_etSearchQuery.setOnEditorActionListener(new TextView.OnEditorActionListener() {			
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Returning true consumes the search action; any other action returns false and
				// gets default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					onSearch();
					
					return true;
				}
				return false;
			}
		});
    	
    	 m_etSearchQuery.setText(m_searchText);
    	 
    	 //register for sync with server updates 
 	     WsAndroidMDApplication.mSyncWithServe.m_updateSearchResults = m_updateSearchResults;
    	 
    	 return searchview;
    }
 
  //this initiates a patient search on the server
  	private void onSearch() {
  		//if we have an outstanding search, don't bother trying another one
  		if (m_isSearching.get())
  			return;

  		try {
  			WsRootView homeActivity = (WsRootView)m_activity;
  			// Old results are cleared and shown before the query is checked, so even an empty
  			// query leaves an empty list on screen.
  			WsAndroidMDDbAdapter.getPatientSearch().clear();
			homeActivity.updateResultsInUi();

  			WsRootView.HideSoftKeyboardForTextEdit(m_activity, m_etSearchQuery);
  			// Example: "  smith " becomes "smith"; text made only of spaces becomes empty and gets
  			// the toast below.
  			String query = m_etSearchQuery.getText().toString().trim();

  			//if we have no text, we can't search
  			if (query == null || query.length() < 1) {
  				Toast.makeText(m_activity, "The search string is empty!", Toast.LENGTH_SHORT).show();
  				return;
  			}

  			m_searchText = query;
  			// Writes the trimmed text back so the field shows exactly what was searched.
  			m_etSearchQuery.setText(m_searchText);
  			// The flag takes SearchPatient's result, so when it returns false no search is pending
  			// and another can start.
  			m_isSearching.set(WsAndroidMDApplication.mSyncWithServe.SearchPatient(m_searchText));
  		} catch (Exception ex) {
  			
  		}
  	}

  	/**
  	 * Created as a field so it exists before onCreateView hands it to the sync object.
  	 */
  	final Runnable m_updateSearchResults = new Runnable() {
  		public void run() {
  			showSearchResults();
  		}
  	};

  	private void showSearchResults()
  	{	
  		((WsRootView)m_activity).updateResultsInUi();
  		
  		// Clearing the flag here lets the next onSearch call go ahead.
  		m_isSearching.set(false);

  		int resultCount = WsAndroidMDDbAdapter.getPatientSearch().size();

  		Toast.makeText(m_activity, String.format("%d results found", resultCount), Toast.LENGTH_SHORT).show();
  	}
    
    //---enable or disable button when text changes
  	private class SearchFieldWatcher implements TextWatcher {
  		@Override
  		public void onTextChanged(CharSequence s, int start, int before, int count) {
  			// Spaces count toward the length, so whitespace-only text enables the button, and
  			// onSearch then rejects it after trimming.
  			boolean enabled = s.length() > 0;
  			m_btSearch.setEnabled(enabled);

  			//---update image
  			int resId = enabled ? R.drawable.job_search : R.drawable.job_search_disabled;
  			m_imgSearch.setImageResource(resId);
  		}

  		@Override
  		public void afterTextChanged(Editable s) { }

  		@Override
  		public void beforeTextChanged(CharSequence s, int start, int count,
  				int after) { }
  	};  
}
