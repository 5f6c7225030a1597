/*
 * Shows a three-tab header for the census screen and tells the host activity which census list to
 * load. GetControlID runs while the view is inflated: it collects each tab's label and dot and
 * links each tab's clickable area to ResetTab. ResetTab restyles the labels and dots, then calls
 * LoadCensusList on the host, which must be a WsRootView. The selected index is a static field, so
 * it is reapplied each time the view is rebuilt. Tab titles come from static strings on
 * WsRootView.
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
import com.lorvavo.wsandroidmd.view.WsCensusAdapter;

public class WsRootViewHeaderCensus  extends Fragment {
	/**
	 * Set in onAttach; ResetTab casts it to WsRootView, so the header only works inside that
	 * activity.
	 */
	Activity m_activity = null;
	TextView m_tvMyPatient, m_tvDeptPatient, m_tvAllPatient;
	View m_dotMyPatient, m_dotDeptPatient, m_dotAllPatient;
	/**
	 * Index i in m_arrDot and m_arrTabTexts is the same tab: 0 my patients, 1 department patients,
	 * 2 all patients.
	 */
	View [] m_arrDot = new View[3];
	TextView [] m_arrTabTexts = new TextView[3];
	/**
	 * Static, so every instance shares it and a recreated header restores the last chosen tab.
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
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.rootview_header_census, container, false);
        GetControlID(view);
        
        return view; 
    }
    
    private void GetControlID(View view) {
    	m_tvMyPatient = (TextView)view.findViewById(R.id.textMyPatient);
    	m_tvDeptPatient = (TextView)view.findViewById(R.id.textDeptPatients);
    	m_tvAllPatient = (TextView)view.findViewById(R.id.textAllPatients);
    	// This order must match the indexes that the click listeners below pass to ResetTab.
    	m_arrTabTexts[0] = m_tvMyPatient;
    	m_arrTabTexts[1] = m_tvDeptPatient;
    	m_arrTabTexts[2] = m_tvAllPatient;
    	
    	m_dotMyPatient = view.findViewById(R.id.dotMyPatient);
    	m_dotDeptPatient = view.findViewById(R.id.dotDeptPatient);
    	m_dotAllPatient = view.findViewById(R.id.dotAllPatient);
    	m_arrDot[0] = m_dotMyPatient;
    	m_arrDot[1] = m_dotDeptPatient;
    	m_arrDot[2] = m_dotAllPatient;
    	
        RelativeLayout btMyPatient = (RelativeLayout) view.findViewById(R.id.btMyPatients);
        // If the layout has no such button, that tab simply gets no click handler.
        if (btMyPatient != null) {
        	btMyPatient.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	ResetTab(0);
	            }
	        });
        }
        
        RelativeLayout btDeptPatient = (RelativeLayout) view.findViewById(R.id.btDeptPatients);
        if (btDeptPatient != null) {
        	btDeptPatient.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	ResetTab(1);
	            }
	        });
        }
        
        RelativeLayout btAllPatient = (RelativeLayout) view.findViewById(R.id.btAllPatients);
        if (btAllPatient != null) {
        	btAllPatient.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	ResetTab(2);
	            }
	        });
        }
        
        ResetName();
        // Re-applying the stored tab also makes the host reload that list whenever this view is
        // created.
        ResetTab(m_curTab);
    }
    
    private void ResetName() {
    	m_tvMyPatient.setText(WsRootView.m_strTabCensusMyPatient);
    	m_tvDeptPatient.setText(WsRootView.m_strTabCensusDeptPatient);
    	m_tvAllPatient.setText(WsRootView.m_strTabCensusAllPatient);
    }
    
    /**
     * Example: tab 1 gives the department label the highlight color, bold text and a visible dot.
     * Labels 0 and 2 turn dark gray and normal with hidden dots, and LoadCensusList then gets
     * CENSUS_DEPT_PATIENT.
     */
    private void ResetTab(int tab) {
    	m_curTab = tab;
    	int nBlueColor = Color.parseColor("#4AB961");
    	for (int i = 0; i < 3; i++) {
    		if (i == tab) {
    			m_arrTabTexts[i].setTextColor(nBlueColor);
    			m_arrTabTexts[i].setTypeface(null, Typeface.BOLD);
    			m_arrDot[i].setVisibility(View.VISIBLE);
    		} else {
    			m_arrTabTexts[i].setTextColor(Color.DKGRAY);
    			m_arrTabTexts[i].setTypeface(null, Typeface.NORMAL);
    			// INVISIBLE, unlike GONE, keeps the dot's space, so the labels do not shift when
    			// the selection changes.
    			m_arrDot[i].setVisibility(View.INVISIBLE);
    		}
    	}
    	
    	WsRootView activity = (WsRootView)m_activity;
    	switch (tab) {
    	case 0:
    		activity.LoadCensusList(WsCensusAdapter.CENSUS_MY_PATIENT);
    		break;
    	case 1:
    		activity.LoadCensusList(WsCensusAdapter.CENSUS_DEPT_PATIENT);
    		break;
    	// Any index other than 0 or 1 loads the all-patients list; the click listeners only pass 2
    	// here.
    	default:
    		activity.LoadCensusList(WsCensusAdapter.CENSUS_ALL_PATIENT);
    		break;
    	}
    }
}
