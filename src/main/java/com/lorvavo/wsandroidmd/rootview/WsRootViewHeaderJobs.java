/*
 * Shows a four-tab header for the jobs screen, with tabs for to-do, draft, outbox and sent jobs,
 * and switches the host's job list. Building the view finds each tab's label and dot and links
 * each tab button to ResetTab. ResetTab marks the chosen tab, unmarks the others and calls
 * LoadJobsList on the host WsRootView with the matching WsJobAdapter constant. The chosen tab is
 * kept in a static field, so a recreated header returns to it and reloads that list.
 */
package com.lorvavo.wsandroidmd.rootview;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorvavo.wsandroidmd.R;
import com.lorvavo.wsandroidmd.view.WsJobAdapter;

public class WsRootViewHeaderJobs extends Fragment {
	/**
	 * Stored in onAttach; ResetTab casts it to WsRootView, so the host must be that activity.
	 */
	Activity m_activity = null;
	RelativeLayout m_btToDo, m_btDraft, m_btOutbox, m_btSent;
	/**
	 * m_arrTabTexts and m_arrDot share one index per tab: 0 to-do, 1 draft, 2 outbox, 3 sent.
	 */
	TextView [] m_arrTabTexts = new TextView[4];
	View [] m_arrDot = new View[4];
	TextView m_tvToDo, m_tvDraft, m_tvOutbox, m_tvSent;
	View m_dotToDo, m_dotDraft, m_dotOutbox, m_dotSent;
	/**
	 * Shared by all instances because it is static; it outlives any single fragment view.
	 */
	public static int m_curTab = 0;
	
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) { 
        // attachToRoot is false; the container only supplies layout parameters for the inflated
        // view.
        View view = inflater.inflate(R.layout.rootview_header_jobs, container, false);
        GetControlID(view);
        
        return view; 
    }
    
    private void GetControlID(View view) {
    	m_tvToDo = (TextView)view.findViewById(R.id.textToDo);
    	m_tvDraft = (TextView)view.findViewById(R.id.textDraft);
    	m_tvOutbox = (TextView)view.findViewById(R.id.textOutbox);
    	m_tvSent = (TextView)view.findViewById(R.id.textSent);
    	// The array slots must follow the indexes that the button listeners give to ResetTab.
    	m_arrTabTexts[0] = m_tvToDo;
    	m_arrTabTexts[1] = m_tvDraft;
    	m_arrTabTexts[2] = m_tvOutbox;
    	m_arrTabTexts[3] = m_tvSent;
    	
    	m_dotToDo = view.findViewById(R.id.dotToDO);
    	m_dotDraft = view.findViewById(R.id.dotDraft);
    	m_dotOutbox = view.findViewById(R.id.dotOutbox);
    	m_dotSent = view.findViewById(R.id.dotSent);
    	m_arrDot[0] = m_dotToDo;
    	m_arrDot[1] = m_dotDraft;
    	m_arrDot[2] = m_dotOutbox;
    	m_arrDot[3] = m_dotSent;
    	
        m_btToDo = (RelativeLayout) view.findViewById(R.id.btToDo);
        // A button missing from the layout just leaves its tab without a click handler.
        if (m_btToDo != null) {
        	m_btToDo.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	ResetTab(0);
	            }
	        });
        }
        
        m_btDraft = (RelativeLayout) view.findViewById(R.id.btDraft);
        if (m_btDraft != null) {
        	m_btDraft.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	ResetTab(1);
	            }
	        });
        }
        
        m_btOutbox = (RelativeLayout) view.findViewById(R.id.btOutbox);
        if (m_btOutbox != null) {
        	m_btOutbox.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	ResetTab(2);
	            }
	        });
        }
        
        m_btSent = (RelativeLayout) view.findViewById(R.id.btSent);
        if (m_btSent != null) {
        	m_btSent.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	ResetTab(3);
	            }
	        });
        }
        
        ResetName();
        // Restores the previous selection, which also asks the host to load that tab's list again.
        ResetTab(m_curTab);
    }
    
    private void ResetName() {
    	m_tvToDo.setText(WsRootView.m_strTabJobsToDo);
    	m_tvDraft.setText(WsRootView.m_strTabJobsDraft);
    	m_tvOutbox.setText(WsRootView.m_strTabJobsOutbox);
    	m_tvSent.setText(WsRootView.m_strTabJobsSent);
    }
    
    /**
     * Example: tab 2 gives the outbox label the highlight color, bold text and a visible dot.
     * To-do, draft and sent turn dark gray and normal with hidden dots, and LoadJobsList then gets
     * JOBS_OUTBOX.
     */
    private void ResetTab(int tab) {
    	m_curTab = tab;
    	int nBlueColor = Color.parseColor("#4AB961");
    	// The bound of 4 must match the array sizes declared above.
    	for (int i = 0; i < 4; i++) {
    		if (i == tab) {
    			m_arrTabTexts[i].setTextColor(nBlueColor);
    			m_arrTabTexts[i].setTypeface(null, Typeface.BOLD);
    			m_arrDot[i].setVisibility(View.VISIBLE);
    		} else {
    			m_arrTabTexts[i].setTextColor(Color.DKGRAY);
    			m_arrTabTexts[i].setTypeface(null, Typeface.NORMAL);
    			// INVISIBLE keeps the dot's layout space, so the tab labels keep their positions.
    			m_arrDot[i].setVisibility(View.INVISIBLE);
    		}
    	}
    	
    	WsRootView activity = (WsRootView)m_activity;
    	switch (tab) {
    	case 0:
    		activity.LoadJobsList(WsJobAdapter.JOBS_TODO);
    		break;
    	case 1:
    		activity.LoadJobsList(WsJobAdapter.JOBS_DRAFT);
    		break;
    	case 2:
    		activity.LoadJobsList(WsJobAdapter.JOBS_OUTBOX);
    		break;
    	// Every index above 2 falls here; the listeners only ever pass 3.
    	default:
    		activity.LoadJobsList(WsJobAdapter.JOBS_SENT);
    		break;
    	}
    }
}
