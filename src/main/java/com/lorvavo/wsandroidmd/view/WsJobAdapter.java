/*
 * Shows four lists of jobs in one list view: scheduled to-do items, and dictations in draft,
 * outbox or sent state. LoadAdapterType picks the list, and notifyDataSetChanged reloads it from
 * WsAndroidMDDbAdapter before asking the list to redraw. getView then picks a row layout by item
 * and edit mode, and the fill methods bind one record's fields into it. The last rows are padded
 * out with empty rows up to a minimum count. Each row's patient button carries its record as a
 * tag, and tapping it opens that patient's details in the hosting WsRootView.
 */
package com.lorvavo.wsandroidmd.view;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvavo.wsandroidmd.R;
import com.lorvavo.wsandroidmd.WsAndroidMDApplication;
import com.lorvavo.wsandroidmd.constant.WsGlobal;
import com.lorvavo.wsandroidmd.database.WsAndroidMDDbAdapter;
import com.lorvavo.wsandroidmd.database.WsTableDictation;
import com.lorvavo.wsandroidmd.database.WsTablePatient;
import com.lorvavo.wsandroidmd.database.WsTableSchedule;
import com.lorvavo.wsandroidmd.database.WsTableWorktype;
import com.lorvavo.wsandroidmd.rootview.WsRootView;
import com.lorvavo.wsandroidmd.util.WsConvert;

import java.util.ArrayList;
import java.util.Date;

/**
 * The to-do mode uses m_todo, and the draft, outbox and sent modes all share m_jobs. Only the list
 * for the current mode is refreshed, so the other list may hold stale records until its mode is
 * loaded again.
 */
public class WsJobAdapter extends BaseAdapter {
    /**
     * Holds only non-null schedule records, rebuilt from the database on each notifyDataSetChanged
     * while in to-do mode.
     */
    private ArrayList<WsTableSchedule> m_todo = new ArrayList<WsTableSchedule>();
    /**
     * Holds only non-null dictation records for whichever of draft, outbox or sent was loaded
     * last.
     */
    private ArrayList<WsTableDictation> m_jobs = new ArrayList<WsTableDictation>();

    /**
     * Used to inflate rows and read resources, and cast to WsRootView when a patient button is
     * clicked.
     */
    private Activity m_activity;
    public static final int JOBS_TODO = 0;
    public static final int JOBS_DRAFT = 1;
    public static final int JOBS_OUTBOX = 2;
    public static final int JOBS_SENT = 3;

    /**
     * Read when rows are inflated and when view types are chosen, so after changing it the list
     * must be redrawn for rows to switch layouts.
     */
    public boolean mEditMode = false;
    private int m_currentAdapterType = JOBS_TODO;

    /**
     * LoadAdapterType runs before m_activity is set, which works because the reload path reads
     * only the database and never the activity.
     */
    public WsJobAdapter(int type, Activity activity) {
        LoadAdapterType(type);
        m_activity = activity;
    }

    /**
     * Switching mode both records the type and reloads that mode's list, so callers need no
     * separate refresh call.
     */
    public void LoadAdapterType(int type) {
        m_currentAdapterType = type;

        notifyDataSetChanged();
    }

    /**
     * The element type is left open because the list is either schedules or dictations, so callers
     * must check currentAdapterType before casting elements.
     */
    public ArrayList<?> getCurrentList() {
        if (m_currentAdapterType == JOBS_TODO) {
            return m_todo;
        } else
            return m_jobs;
    }

    public int currentAdapterType() {
        return (m_currentAdapterType);
    }

    /**
     * Overridden so that every refresh request also re-queries the database. Any caller that wants
     * fresh rows gets current data, not just a redraw of the cached lists.
     */
    @Override
    public void notifyDataSetChanged() {
        if (m_currentAdapterType == JOBS_TODO) {
            m_todo.clear();
            ArrayList<WsTableSchedule> list = WsAndroidMDDbAdapter.getScheduleToDo();
            for (int i=0; i<list.size(); i++) {
                WsTableSchedule item = list.get(i);
                // Null entries from the database are dropped here. An empty slot in the list
                // therefore only ever comes from getCount padding, never from data.
                if (item != null) {
                    m_todo.add(item);
                }
            }
        } else {
            ArrayList<WsTableDictation> list;

            // Any type that is not outbox or sent, including an unknown value, falls back to the
            // draft query.
            if (m_currentAdapterType == JOBS_OUTBOX) {
                list = WsAndroidMDDbAdapter.getDictationOutbox();
            } else if (m_currentAdapterType == JOBS_SENT) {
                list = WsAndroidMDDbAdapter.getDictationSent();
            } else  {
                list = WsAndroidMDDbAdapter.getDictationDraft();
            }

            // Cleared only after the query returns, so m_jobs is never left empty while the new
            // list is being fetched.
            m_jobs.clear();
            for (int i=0; i<list.size(); i++) {
                WsTableDictation item = list.get(i);
                if (item != null) {
                    m_jobs.add(item);
                }
            }
        }

        // Calling the base method is what tells the attached list view to re-read getCount and
        // rebind its rows.
        super.notifyDataSetChanged();
    }

    /**
     * Matches the five values getItemViewType can return, 0 through 4. This lets the list view
     * recycle rows only between views of the same layout.
     */
    public int getViewTypeCount() {
        return 5;
    }

    // 0: empty row, 1/2: schedule row (normal/edit), 3/4: dictation row (normal/edit)
    public int getItemViewType(int itemPos) {
        // Positions past the end of the list come from getCount padding and map to type 0. For
        // example, with 3 to-do items and a minimum of 8 rows, positions 3 to 7 are empty rows.
        if (m_currentAdapterType == JOBS_TODO) {
            WsTableSchedule item = null;
            if (m_todo.size() > itemPos) {
                item = m_todo.get(itemPos);
            }

            if (item == null) {
                return 0;
            } else if (mEditMode) {
                return 2;
            } else {
                return 1;
            }
        } else {
            WsTableDictation item = null;
            if (m_jobs.size() > itemPos) {
                item = m_jobs.get(itemPos);
            }

            if (item == null) {
                return 0;
            } else if (mEditMode) {
                return 4;
            } else {
                return 3;
            }
        }
    }

    /**
     * Builds or reuses a to-do row. Because the list view recycles by the view type above, a
     * non-null prevView already has the matching empty, normal or edit layout, so only the data
     * needs rebinding.
     */
    private View getScheduleView(int itemPos, View prevView, ViewGroup parent) {
        View itemView = null;
        WsTableSchedule item = null;
        if (m_todo.size() > itemPos) {
            item = m_todo.get(itemPos);
        }

        if (item == null) {
            LayoutInflater mInflater = m_activity.getLayoutInflater();
            // Empty rows carry no data, so a recycled one is returned unchanged.
            if (prevView == null) {
                itemView = mInflater.inflate(R.layout.jobrow_empty, parent, false);
            } else {
                itemView = prevView;
            }
        } else {
            // Listeners are attached only when a row is first inflated. A recycled row keeps the
            // listeners it was given for its own edit-mode layout.
            if (prevView == null) {
                LayoutInflater mInflater = m_activity.getLayoutInflater();
                if (mEditMode) {
                    itemView = mInflater.inflate(R.layout.jobrow_schedule2, parent, false);
                } else {
                    itemView = mInflater.inflate(R.layout.jobrow_schedule1, parent, false);
                }

                // Touches on the row that land within two button widths of its right edge are sent
                // on to the patient button. For example, with a 600-pixel row and a 50-pixel
                // button, touches at x of 500 or more are forwarded, and returning false elsewhere
                // leaves normal row handling alone.
                itemView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        Button button = (Button) v.findViewById(R.id.imgPatient);
                        if (button != null) {
                            int width = button.getWidth();
                            int x = (int) event.getX();
                            if (x < v.getWidth() - (width * 2)) {
                                return false;
                            }
                            // The copy is placed at (10, 10) in the button's own coordinates, so
                            // the button treats the touch as inside its bounds wherever it landed
                            // on the row.
                            MotionEvent copy = MotionEvent.obtain(event.getDownTime(), event.getEventTime(), event.getAction(), 10.0f, 10.0f, event.getMetaState());

                            return button.dispatchTouchEvent(copy);
                        }

                        return false;
                    }
                });

                // In normal mode a click opens patient info and records user activity. In edit
                // mode the button is made non-clickable, so forwarded touches do nothing.
                Button button = (Button) itemView.findViewById(R.id.imgPatient);
                if (button != null && !mEditMode) {
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            PatientImageButtonClicked(view);
                            WsAndroidMDApplication.SetLastActivityDateTime();
                        }
                    });
                } else {
                    button.setClickable(false);
                }
            } else {
                itemView = prevView;
            }

            // Data is bound on every call, whether the row is new or recycled, so stale values
            // from a previous record are overwritten.
            fillScheduleJobInfo(itemView, item);
        }

        return itemView;
    }

    /**
     * Mirrors getScheduleView for dictation rows, except that the right-edge touch forwarding is
     * attached only outside edit mode.
     */
    private View getDictationView(int itemPos, View prevView, ViewGroup parent) {
        View itemView = null;
        WsTableDictation item = null;
        if (m_jobs.size() > itemPos) {
            item = m_jobs.get(itemPos);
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
                if (mEditMode) {
                    itemView = mInflater.inflate(R.layout.jobrow_dictation2, parent, false);
                } else {
                    itemView = mInflater.inflate(R.layout.jobrow_dictation1, parent, false);
                }

                if (!mEditMode) {
                    itemView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            Button button = (Button) v.findViewById(R.id.imgPatient);
                            if (button != null) {
                                int width = button.getWidth();
                                int x = (int) event.getX();
                                if (x < v.getWidth() - (width * 2)) {
                                    return false;
                                }
                                // The touch is forwarded at (10, 10), as for schedule rows, so it
                                // lands inside the button's bounds.
                                MotionEvent copy = MotionEvent.obtain(event.getDownTime(), event.getEventTime(), event.getAction(), 10.0f, 10.0f, event.getMetaState());

                                return button.dispatchTouchEvent(copy);
                            }

                            return false;
                        }
                    });
                }

                Button button = (Button) itemView.findViewById(R.id.imgPatient);
                if (button != null && !mEditMode) {
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            PatientImageButtonClicked(view);
                            WsAndroidMDApplication.SetLastActivityDateTime();
                        }
                    });
                } else {
                    button.setClickable(false);
                }
            } else {
                itemView = prevView;
            }

            // Binding runs for recycled rows too, so each one shows its current record.
            fillDictationJobInfo(itemView, item);
        }

        return itemView;
    }

    /**
     * Both row builders return a non-null view, so the MRN caption can be set from the
     * application-wide patient label on every row type, including empty rows that contain it.
     */
    public View getView(int itemPos, View prevView, ViewGroup parent) {
        View itemView;

        if (m_currentAdapterType == JOBS_TODO) {
            itemView = getScheduleView(itemPos, prevView, parent);
        } else {
            itemView = getDictationView(itemPos, prevView, parent);
        }

        TextView label = (TextView) itemView.findViewById(R.id.lbMRN);
        if (label != null) {
            label.setText(WsAndroidMDApplication.mPattientLabel + ": ");
        }

        return itemView;
    }

    /**
     * Binds one schedule record. Each field is looked up by id and skipped if the layout lacks it,
     * so the normal and edit layouts can contain different subsets.
     */
    private void fillScheduleJobInfo(View itemView, WsTableSchedule ws) {
        // Only the sign of the result is used, to pick the time colour: negative gives dark red,
        // positive gives blue and zero gives black.
        int date_compare = WsAndroidMDDbAdapter.checkDate(ws.mDATEOFSERVICE);

        //date/time
        TextView textView = (TextView) itemView.findViewById(R.id.lbTimeValue);
        if (textView != null) {
            // If the date and time cannot be combined into a Date, the raw time-of-service string
            // is shown instead.
            Date d = WsConvert.parseScheduleDateTime(ws.mDATEOFSERVICE, ws.mTIMEOFSERVICE);
            if (d != null) {
                textView.setText(WsConvert.parseJobCreateDateTime(d));
            } else {
                textView.setText(ws.mTIMEOFSERVICE);
            }

            if (date_compare < 0) {
                textView.setTextColor(Color.parseColor("#990000"));
            } else if (date_compare > 0) {
                textView.setTextColor(Color.parseColor("#0099cc"));
            } else {
                textView.setTextColor(Color.parseColor("#000000"));
            }
        }

        //priority
        ImageView imageView = (ImageView) itemView.findViewById(R.id.imgPriority);
        if (imageView != null) {
            if (ws.mPriority == 1) {
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.INVISIBLE);
            }
        }

        //job status
        imageView = (ImageView) itemView.findViewById(R.id.imgJobStatus);
        // Visibility is reset before the switch because a recycled row may have had the icon
        // hidden by a previous record.
        imageView.setVisibility(View.VISIBLE);
        if (imageView != null) {
            switch (ws.mSTATUS) {
                case WsGlobal.WS_SERVER_JOB_STATUS_DRAFT:
                    imageView.setImageResource(R.drawable.tablerow_icon_draft);
                    break;
                // A normal-status job shows the sent icon only once it has been dictated
                // (mDICTATED equal to 1); otherwise the slot stays blank.
                case WsGlobal.WS_SERVER_JOB_STATUS_NORMAL:
                    //default icon
                    imageView.setImageResource(R.drawable.tablerow_icon_sent);
                    if (ws.mDICTATED != 1) {
                        imageView.setVisibility(View.INVISIBLE);
                    }
                    break;
                case WsGlobal.WS_SERVER_JOB_STATUS_OUTBOX:
                    imageView.setImageResource(R.drawable.tablerow_icon_outbox);
                    break;
                case WsGlobal.WS_SERVER_JOB_STATUS_DELETED:
                    imageView.setImageResource(R.drawable.tablerow_icon_deleted);
                    break;
                case WsGlobal.WS_SERVER_JOB_STATUS_COMPLETED:
                    imageView.setImageResource(R.drawable.tablerow_icon_sent);
                    break;
                default:
                    imageView.setVisibility(View.INVISIBLE);
                    break;
            }
        }

        //patient name
        textView = (TextView) itemView.findViewById(R.id.lbPatientNameValue);
        if (textView != null) {
            String patientName = ws.mLASTNAME + ", " + ws.mFIRSTNAME;
            textView.setText(patientName);
        }

        //mrn
        textView = (TextView) itemView.findViewById(R.id.lbMRNValue);
        if (textView != null) {
            textView.setText(ws.mSUBJECTID);
        }

        //work duration
        WsTableDictation dictation = WsAndroidMDDbAdapter.getWsTableDictation(ws.mDictationJobID);
        textView = (TextView) itemView.findViewById(R.id.lbDicJobLength);
        if (textView != null) {
            if (dictation == null) {
                textView.setVisibility(View.INVISIBLE);
            } else if (dictation.mTIME_MS > 1) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(WsConvert.ConvertTimeString(dictation.mTIME_MS));
            } else {
                textView.setVisibility(View.INVISIBLE);
            }
        }

        // The tick image is set only in edit mode, since only the edit layout is expected to show
        // a check column.
        if (mEditMode) {
            imageView = (ImageView) itemView.findViewById(R.id.imgJobRowCheck);
            if (imageView != null) {
                if (ws.mChecked) {
                    imageView.setImageResource(R.drawable.jobrow_tick);
                } else {
                    imageView.setImageResource(R.drawable.jobrow_untick);
                }
            }
        }

        // The record is stored on the button so that PatientImageButtonClicked can find which
        // patient was tapped without knowing the row position.
        Button button = (Button) itemView.findViewById(R.id.imgPatient);
        if (button != null) {
            button.setTag(ws);
        }
    }

    /**
     * Binds one dictation record. Unlike schedules, the patient name is looked up by subject id,
     * and a missing patient record leaves the name blank.
     */
    private void fillDictationJobInfo(View itemView, WsTableDictation ws) {
        //patient name
        TextView textView = (TextView) itemView.findViewById(R.id.lbPatientNameValue);
        if (textView != null) {
            WsTablePatient patient = WsTablePatient.getPatientRecord(ws.mSUBJECTID);
            if (patient == null) {
                textView.setText("");
            } else {
                String patientName = patient.mLASTNAME + ", " + patient.mFIRSTNAME;
                textView.setText(patientName);
            }
        }

        //priority
        ImageView imageView = (ImageView) itemView.findViewById(R.id.imgPriority);
        if (imageView != null) {
            if (ws.mPRIORITY == 1) {
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.INVISIBLE);
            }
        }

        //job status
        RelativeLayout progressLayout = (RelativeLayout) itemView.findViewById(R.id.llUploadPercentageParent);
        // The icon is made visible and the progress area hidden before the switch. This way a
        // recycled row never keeps a previous record's state, and only the outbox case turns
        // progress back on.
        imageView = (ImageView) itemView.findViewById(R.id.imgJobStatus);
        imageView.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.INVISIBLE);
        if (imageView != null) {
            switch (ws.mSTATUS) {
                case WsGlobal.WS_JOB_LOCAL_STATUS_OUTBOX:
                    imageView.setImageResource(R.drawable.tablerow_icon_outbox);
                    progressLayout.setVisibility(View.VISIBLE);
                    break;
                case WsGlobal.WS_JOB_LOCAL_STATUS_DRAFT:
                    imageView.setImageResource(R.drawable.tablerow_icon_draft);
                    break;
                case WsGlobal.WS_JOB_LOCAL_STATUS_SENT:
                    imageView.setImageResource(R.drawable.tablerow_icon_sent);
                    break;
                case WsGlobal.WS_JOB_LOCAL_STATUS_DELETED:
                    imageView.setImageResource(R.drawable.tablerow_icon_deleted);
                    break;
                default:
                    imageView.setVisibility(View.INVISIBLE);
                    break;
            }
        }

        //mrn
        textView = (TextView) itemView.findViewById(R.id.lbMRNValue);
        if (textView != null) {
            textView.setText(ws.mSUBJECTID);
        }

        //work type
        textView = (TextView) itemView.findViewById(R.id.lbWorkValue);
        if (textView != null) {
            WsTableWorktype wsWorktype = WsAndroidMDDbAdapter.getWsTableWorktype(ws.mWORKTYPE);
            if (wsWorktype != null) {
                textView.setText(wsWorktype.mWTDESC);
            } else {
                textView.setText("");
            }
        }

        //creation date
        textView = (TextView) itemView.findViewById(R.id.lbJobCreateDate);
        if (textView != null) {
            textView.setText(WsConvert.parseJobCreateDateTime(ws.mCREATION));
        }

        //work duration
        textView = (TextView) itemView.findViewById(R.id.lbDicJobLength);
        if (textView != null) {
            // Times of 0 or 1 ms hide the label, matching the schedule rows.
            if (ws.mTIME_MS > 1) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(WsConvert.ConvertTimeString(ws.mTIME_MS));
            } else {
                textView.setVisibility(View.INVISIBLE);
            }
        }

        if (mEditMode) {
            imageView = (ImageView) itemView.findViewById(R.id.imgJobRowCheck);
            if (imageView != null) {
                if (ws.mChecked) {
                    imageView.setImageResource(R.drawable.jobrow_tick);
                } else {
                    imageView.setImageResource(R.drawable.jobrow_untick);
                }
            }
        }

        Button button = (Button) itemView.findViewById(R.id.imgPatient);
        if (button != null) {
            button.setTag(ws);
        }

        // Upload progress is bound only for outbox jobs, whose progress area was made visible
        // above. The bar style shows whether an upload is running now, and the label shows the
        // same percentage, for example 42 becomes "42%".
        if (ws.mSTATUS == WsGlobal.WS_JOB_LOCAL_STATUS_OUTBOX) {
            ProgressBar bar = (ProgressBar) itemView.findViewById(R.id.progressUpload);
            int percentage = ws.GetUploadPercentage();
            if (bar != null) {
                bar.setProgress(percentage);
                if (ws.mUploading.get()) {
                    bar.setProgressDrawable(m_activity.getResources().getDrawable(R.drawable.progress_active));
                } else {
                    bar.setProgressDrawable(m_activity.getResources().getDrawable(R.drawable.progress_inactive));
                }
            }

            textView = (TextView) itemView.findViewById(R.id.lbUploadPercentage);
            textView.setText(String.valueOf(percentage) + "%");
        }
    }

    /**
     * Handles patient button clicks from both row kinds. It does nothing when the application
     * blocks event dispatch or when the button has no record tag yet.
     */
    private void PatientImageButtonClicked(View view) {
        if (!WsAndroidMDApplication.CanDispatchEvent()) {
            return;
        }

        Object tag = view.getTag();
        if (tag == null) {
            return;
        }

        String patientId = null;
        // Exact class matches are used, so the tag must be exactly one of the two record classes
        // for a patient id to be found.
        if (tag.getClass().equals(WsTableSchedule.class)) {
            WsTableSchedule ws = (WsTableSchedule)tag;
            patientId = ws.mSUBJECTID;
        }
        if (tag.getClass().equals(WsTableDictation.class)) {
            WsTableDictation ws = (WsTableDictation)tag;
            patientId = ws.mSUBJECTID;
        }

        if (patientId != null) {
            // The patient info adapter is loaded before the panel is shown, so the panel opens
            // with the tapped patient's data.
            WsRootView activity = (WsRootView)m_activity;
            if (activity != null) {
                activity.m_patientInfoAdapter.LoadPatientInfo(patientId);
                activity.ShowPatientInfo();
            }
        }
    }

    /**
     * Never returns less than the application's minimum row count, which keeps the list visually
     * filled. Positions past the real data produce empty rows through getItemViewType and a null
     * from getItem.
     */
    @Override
    public int getCount() {
        int count = 0;

        if (m_currentAdapterType == JOBS_TODO) {
            count = m_todo.size();
        } else {
            count = m_jobs.size();
        }

        if (count < WsAndroidMDApplication.mMinimumJobRows) {
            count = WsAndroidMDApplication.mMinimumJobRows;
        }

        return count;
    }

    /**
     * Returns null for padding positions, so callers must handle a missing item.
     */
    @Override
    public Object getItem(int itemPos) {
        if (m_currentAdapterType == JOBS_TODO) {
            if (m_todo.size() > itemPos) {
                return m_todo.get(itemPos);
            }
        } else {
            if (m_jobs.size() > itemPos) {
                return m_jobs.get(itemPos);
            }
        }

        return null;
    }

    @Override
    public long getItemId(int itemPos) {
        return itemPos;
    }

    /**
     * Clears the checked flags on every record held in both lists, not just the current mode's.
     * Only records now in memory are affected; the next reload fetches whatever the database
     * returns.
     */
    public void cleanRecorderEditFlags() {
        for (int i=0; i<m_todo.size(); i++) {
            WsTableSchedule ws = m_todo.get(i);
            if (ws != null) {
                ws.mChecked = false;
            }
        }

        for (int i=0; i<m_jobs.size(); i++) {
            WsTableDictation ws = m_jobs.get(i);
            if (ws != null) {
                ws.mChecked = false;
            }
        }
    }
}
