/*
 * Shows one patient's details as a fixed seven-row list of label and value pairs. The row labels
 * live in a static list shared by every instance and are filled once, while each instance keeps
 * its own value list, set to blanks at construction. LoadPatientInfo copies fields from a patient
 * record into the values, or blanks them when there is no record. getView binds the label and
 * value at the same position into a row layout.
 */
package com.lorvavo.wsandroidmd.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvavo.wsandroidmd.R;
import com.lorvavo.wsandroidmd.WsAndroidMDApplication;
import com.lorvavo.wsandroidmd.database.WsTablePatient;
import com.lorvavo.wsandroidmd.util.WsConvert;

import java.util.ArrayList;

public class WsPatientInfoAdapter extends BaseAdapter {
	/**
	 * Static, so the first adapter built fills it and later ones reuse it; a change to any entry
	 * is seen by every instance.
	 */
	static private ArrayList<String> m_labels = new ArrayList<String>(7);
	private ArrayList<String> m_values = new ArrayList<String>(7);
	private Activity m_activity;
	
	public boolean mEditMode = false;
	
	public WsPatientInfoAdapter(Activity activity) {
		m_activity = activity;
		
		AddLavels();
	}

	/**
	 * Labels are added only while the shared list is empty, so building more adapters never
	 * duplicates them; values are padded to match the label count, giving seven blanks that
	 * LoadPatientInfo overwrites at indexes 0 to 6.
	 */
	private void AddLavels() {
		if(m_labels.size() == 0) {
			m_labels.add("MRN");
			m_labels.add("Name");
			m_labels.add("DOB");
			m_labels.add("Address");
			m_labels.add("Home Phone");
			m_labels.add("Business Phone");
			m_labels.add("SSN");
		}
		
		if(m_values.size() == 0) {
			for(int i = 0; i < m_labels.size(); i++)
				m_values.add("");
		}
	}
	
	@Override
	public int getCount() {
		// Always seven, whether or not a patient has been loaded; unloaded rows show a label with
		// a blank value.
		return m_labels.size();
	}
	
	public void LoadPatientInfo(WsTablePatient patientRecord) {
		
		// Replaces the first label on the shared static list, so every adapter instance shows the
		// new text.
		m_labels.set(0, WsAndroidMDApplication.mPattientLabel);
		
		// A missing record clears all seven values, so the previous patient's data does not stay
		// visible.
		if(patientRecord == null) {
			m_values.set(0, "");
			m_values.set(1, "");
			m_values.set(2, "");
			m_values.set(3, "");
			m_values.set(4, "");
			m_values.set(5, "");
			m_values.set(6, "");
		}
		else {
			m_values.set(0, patientRecord.mSUBJECTID);
			m_values.set(1, patientRecord.mLASTNAME + ", " + patientRecord.mFIRSTNAME);
			m_values.set(2, WsConvert.parseJobRowDateTime(patientRecord.mDATEOFBIRTH));
			// Parts are joined as "addr1 addr2,city,state zip", e.g. "1 Elm St Apt
			// 2,Springfield,IL 62701".
			m_values.set(3, patientRecord.mADDRESS1 + " " + patientRecord.mADDRESS2 + "," + patientRecord.mCITY +
					"," + patientRecord.mSTATE + " " + patientRecord.mZIP);
			m_values.set(4, patientRecord.mHOMENUMBER);
			m_values.set(5, patientRecord.mBUSINESSNUMBER);
			m_values.set(6, patientRecord.mSSN);
		}
	}
	
	/**
	 * Looks up the record by MRN and delegates; nothing here notifies the list, so rows redraw
	 * only after the caller calls notifyDataSetChanged.
	 */
	public void LoadPatientInfo(String mrn) {
		LoadPatientInfo(WsTablePatient.getPatientRecord(mrn));
	}

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	LayoutInflater inflater = m_activity.getLayoutInflater();
	        // Inflates only when the list offers no recycled row; a reused row's text is
	        // overwritten below.
	        if (convertView == null) {
	        	convertView = inflater.inflate(R.layout.patientinfo_row, parent, false);
	        }
	        
	        TextView label = (TextView)convertView.findViewById(R.id.txtLabel);
			label.setText(m_labels.get(position));
	        
	        
	        TextView value = (TextView)convertView.findViewById(R.id.txtValue);
			value.setText(m_values.get(position));
	     
	        return convertView;
	    }

		@Override
		public Object getItem(int position) {
			// Returns the value string, not the label.
			return m_values.get(position);
		}


		@Override
		public long getItemId(int position) {
			return position;
		}


		@Override
		public int getItemViewType(int position) {
			// Every position uses the same row layout, so any recycled row fits any position.
			return 0;
		}


		@Override
		public int getViewTypeCount() {
			return 1;
		}

}
