/*
 * Feeds a list view with patient rows from a database search, padding the list with blank rows up
 * to an application-wide minimum. notifyDataSetChanged reloads m_jobs before telling the list to
 * redraw, so rows show the search results as of the last reload. getView picks the empty or
 * patient layout by position and wires touch and click handling once per inflated row. It refills
 * the text each time a row is reused. Taps near a row's right edge go to the image button, whose
 * click loads that patient into the hosting activity's info panel.
 */
package com.lorvavo.wsandroidmd.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.lorvavo.wsandroidmd.R;
import com.lorvavo.wsandroidmd.WsAndroidMDApplication;
import com.lorvavo.wsandroidmd.database.WsAndroidMDDbAdapter;
import com.lorvavo.wsandroidmd.database.WsTablePatient;
import com.lorvavo.wsandroidmd.rootview.WsRootView;
import com.lorvavo.wsandroidmd.util.WsConvert;

import java.util.ArrayList;
import java.util.List;

public class WsPatientAdapter extends BaseAdapter {
    /**
     * Rows in display order; any position at or beyond its size is a blank filler row.
     */
    public List<WsTablePatient> m_jobs = new ArrayList<WsTablePatient>();
    private Activity m_activity;

    public WsPatientAdapter(Activity activity) {
        m_activity = activity;
    }

    public int getViewTypeCount() {
        // Two types keep recycled empty rows and patient rows apart, which lets getView reuse
        // prevView without checking which layout it holds.
        return 2;
    }

    // 0: empty row, 1: patient row
    public int getItemViewType(int itemPos) {
        if (m_jobs.size() > itemPos) {
            return 1;
        } else {
            return 0;
        }
    }

    public void notifyDataSetChanged() {
        m_jobs.clear();

        List<WsTablePatient> patients = WsAndroidMDDbAdapter.getPatientSearch();
        for (int i=0; i<patients.size(); i++) {
            WsTablePatient item = patients.get(i);
            // Null search results are dropped, so later patients move up one position.
            if (item != null) {
                m_jobs.add(item);
            }
        }

        // Called after refilling so the list reads the new count and items.
        super.notifyDataSetChanged();
    }

    public View getView(int itemPos, View prevView, ViewGroup parent) {
        View itemView = null;
        WsTablePatient item = null;
        if (m_jobs.size() > itemPos) {
            item = m_jobs.get(itemPos);
        } else {
            item = null;
        }

        if (item == null) {
            LayoutInflater mInflater = m_activity.getLayoutInflater();
            if (prevView == null) {
                itemView = mInflater.inflate(R.layout.jobrow_empty, parent, false);
            } else {
                itemView = prevView;
            }
        } else {
            if (prevView == null) {
                LayoutInflater mInflater = m_activity.getLayoutInflater();
                itemView = mInflater.inflate(R.layout.jobrow_patient, parent, false);

                itemView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        Button button = (Button) v.findViewById(R.id.imgPatient);
                        if (button != null) {
                            int width = button.getWidth();
                            int x = (int) event.getX();
                            // Example: a 400px row with a 60px button ignores touches with x below
                            // 280, letting the row handle them; touches in the rightmost 120px go
                            // to the button.
                            if (x < v.getWidth() - (width * 2)) {
                                return false;
                            }
                            // The copy is placed at (10,10) inside the button, so the button sees
                            // the touch as within its own bounds wherever the finger was on the
                            // row.
                            MotionEvent copy = MotionEvent.obtain(event.getDownTime(), event.getEventTime(), event.getAction(), 10.0f, 10.0f, event.getMetaState());

                            return button.dispatchTouchEvent(copy);
                        }

                        return false;
                    }
                });

                // The listener is attached only when the row is inflated; the tag set in
                // fillJobInfo tells it which patient the row currently shows.
                Button button = (Button) itemView.findViewById(R.id.imgPatient);
                if (button != null) {
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            PatientImageButtonClicked(view);
                            WsAndroidMDApplication.SetLastActivityDateTime();
                        }
                    });
                }
            } else {
                itemView = prevView;
            }

            TextView label = (TextView) itemView.findViewById(R.id.lbMRN);
            if (label != null) {
                // Set on every bind, so a reused row always shows the current label text.
                label.setText(WsAndroidMDApplication.mPattientLabel + ": ");
            }

            fillJobInfo(itemView, item);
        }

        return itemView;
    }

    private void fillJobInfo(View itemView, WsTablePatient ws) {
        //patient name
        TextView textView = (TextView) itemView.findViewById(R.id.lbPatientNameValue);
        if (textView != null) {
            String patientName = ws.mLASTNAME + ", " + ws.mFIRSTNAME;
            textView.setText(patientName);
        }

        //mrn
        textView = (TextView) itemView.findViewById(R.id.lbMRNValue);
        if (textView != null) {
            textView.setText(ws.mSUBJECTID);
        }

        //dob
        textView = (TextView) itemView.findViewById(R.id.lbDOBValue);
        if (textView != null) {
            textView.setText(WsConvert.parseJobRowDateTime(ws.mDATEOFBIRTH));
        }

        Button button = (Button) itemView.findViewById(R.id.imgPatient);
        if (button != null) {
            // Re-tagged on every bind because a recycled row may now show a different patient.
            button.setTag(ws);
        }
    }

    @Override
    public int getCount() {
        int count = m_jobs.size();
        // Example: with a minimum of 10 and three patients, the count is 10, and positions 3 to 9
        // get empty rows since getItem returns null there.
        if (count < WsAndroidMDApplication.mMinimumJobRows) {
            count = WsAndroidMDApplication.mMinimumJobRows;
        }

        return count;
    }

    @Override
    public Object getItem(int itemPos) {
        if (m_jobs.size() > itemPos) {
            return m_jobs.get(itemPos);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int itemPos) {
        // The id is just the position, so it does not follow a patient across reloads.
        return itemPos;
    }

    private void PatientImageButtonClicked(View view) {
        // When dispatch is refused the click does nothing, though onClick still records the
        // activity time afterwards.
        if (!WsAndroidMDApplication.CanDispatchEvent()) {
            return;
        }

        WsTablePatient patient = (WsTablePatient)view.getTag();
        if (patient != null) {
            WsRootView activity = (WsRootView)m_activity;
            if (activity != null) {
                // The patient is loaded into the info adapter before the panel is shown.
                activity.m_patientInfoAdapter.LoadPatientInfo(patient);
                activity.ShowPatientInfo();
            }
        }
    }
}
