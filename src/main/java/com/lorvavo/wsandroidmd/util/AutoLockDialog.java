package com.lorvavo.wsandroidmd.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvavo.wsandroidmd.R;
import com.lorvavo.wsandroidmd.WsAndroidMDApplication;
import com.lorvavo.wsandroidmd.constant.WsGlobal;
import com.lorvavo.wsandroidmd.database.WsAndroidMDDbAdapter;
import com.lorvavo.wsandroidmd.database.WsTableSetting;
import com.lorvavo.wsandroidmd.rootview.WsRootView;
import com.lorvavo.wsandroidmd.webservice.WsMobService;

/**
 * Passcode lock screen. Ordinary dismissal is ignored; it closes only after a passcode is accepted
 * or ForceDismiss is called.
 */
public class AutoLockDialog extends AlertDialog {

   EditText mPasswordEdit;
   TextView mPasswordLabel;
   TextView mAuthorLabel;
   Activity mContext;
   boolean mCanDismiss = false;
   boolean ok = false;
   /**
    * Static, so it is shared by every instance. A second show while one is up hides the new dialog
    * instead.
    */
   static boolean mIsShowing;

   public void show() {

      // The global flag is set even when this instance ends up hidden.
      WsAndroidMDApplication.mLogonScreenDialogShow.set(true);

      if (mIsShowing == true) {
         super.hide();
         return;
      } else {
         mIsShowing = true;
      }

      super.show();

      Handler handler = new Handler();
      // Posted so that focus and the soft keyboard are requested after the window is shown.
      handler.post(new Runnable() {
         @Override
         public void run() {

            mPasswordEdit.requestFocus();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(mContext.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            imm.showSoftInput(mPasswordEdit, 0);

         }

      });
   }

   /**
    * Without mCanDismiss this does nothing, which swallows the default AlertDialog dismissals.
    * Callers clear mIsShowing before this runs.
    */
   public void dismiss() {
      if (mCanDismiss == true) {
         WsAndroidMDApplication.mLogonScreenDialogShow.set(false);
         InputMethodManager imm = (InputMethodManager) mContext.getSystemService(mContext.INPUT_METHOD_SERVICE);
         imm.hideSoftInputFromWindow(mPasswordEdit.getWindowToken(), 0);
         super.dismiss();
         WsRootView.m_autoLockDialog = null;
         WsAndroidMDApplication.mApp.mWsRootView.CheckAudoLockScreen();
      }
   }

   /**
    * Skips the passcode check and, unlike dismiss, does not ask the root view to recheck the lock.
    */
   public void ForceDismiss() {
      mCanDismiss = true;
      WsAndroidMDApplication.mLogonScreenDialogShow.set(false);
      InputMethodManager imm = (InputMethodManager) mContext.getSystemService(mContext.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(mPasswordEdit.getWindowToken(), 0);

      Log.i("lorvavo", "AutoLockDialog super.dismiss()");
      super.dismiss();
      WsRootView.m_autoLockDialog = null;
      mIsShowing = false;
   }

   public void OnBackPressed() {
      HideButtonClick();
      WsAndroidMDApplication.mLogonScreenDialogShow.set(false);
   }

   public AutoLockDialog(Activity context) {
      super(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Dialog));
      mContext = context;
      LayoutInflater inflater = LayoutInflater.from(context);
      View v = inflater.inflate(R.layout.app_auto_lock, null);
      setView(v);
      mPasswordEdit = (EditText) v.findViewById(R.id.password_edit);
      mPasswordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
         public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                HideButtonClick();
            }
            // Returning false lets the default editor action handling continue.
            return false;
         }
      });
      mPasswordLabel = (TextView) v.findViewById(R.id.password_label);
      mAuthorLabel = (TextView) v.findViewById(R.id.authorLabel);

      WsTableSetting wsDoctorName = WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_DOCTOR_NAME);
      WsTableSetting wsDoctorId = WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_DOCTOR_ID);

      // Shows the author as "name (id)".
      String AuthorInit = wsDoctorName.mSettingValue + " (" + wsDoctorId.mSettingValue + ")";
      mAuthorLabel.setText(AuthorInit);

      // The empty listener only makes the button exist; onCreate replaces its click handler.
      setButton(BUTTON_NEUTRAL, "Unlock", new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
         }
      });
   }

   public boolean onKeyDown(int keyCode, KeyEvent event) {
      switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
         HideButtonClick();
         break;
      }

      // Back is always consumed, so it cannot close the lock.
      super.onKeyDown(keyCode, event); // always return true
      return true;
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Buttons exist only after super.onCreate. Setting the view's listener directly stops a
      // click from dismissing the dialog on its own.
      Button b = this.getButton(BUTTON_NEUTRAL);
      b.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
             HideButtonClick();
         }
      });

      b.setTextSize(18);
      b.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

   }

   /**
    * The stored password is compared ignoring case. Only if that fails and the device is online is
    * the server asked.
    */
   private boolean IsPasscodeCorrect(String p) {
      boolean ok = false;
      WsTableSetting wsPassword = WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_DOCTOR_PASSWORD);

      if (p.compareToIgnoreCase(wsPassword.mSettingValue) == 0) {
         ok = true;
         return ok;
      }

      if (WsAndroidMDApplication.IsOnLine() == WsGlobal.WS_ONLINE_on) {
         if (WsMobService.CheckOnlinePassword(p) == 0) {
            ok = true;
            
            // An accepted online password is stored and persisted, so later offline checks accept
            // it.
            if (p.compareTo(wsPassword.mSettingValue) != 0) {
               wsPassword.mSettingValue = p;
               wsPassword.Dehydrate();
            }
         }
      }

      return ok;
   }

   private void CloseApplication() {
      mCanDismiss = true;
      Intent intent = new Intent(Intent.ACTION_MAIN);
      intent.addCategory(Intent.CATEGORY_HOME);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      mContext.startActivity(intent);
      mContext.finish();
   }

   private void HideButtonClick() {

      // Every attempt, right or wrong, counts as user activity.
      WsAndroidMDApplication.SetLastActivityDateTime();
      
      String p = mPasswordEdit.getText().toString();
      
      if (IsPasscodeCorrect(p) == true) {
         mIsShowing = false;
         // mCanDismiss must be set first, or dismiss ignores the call.
         mCanDismiss = true;
         this.dismiss();
      } else {
         // A wrong passcode clears the field.
         mPasswordEdit.setText(null);
      }
   }
}
