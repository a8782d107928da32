/*
 * Guides the user through making the SelbeRio input method usable: enabling it in system settings,
 * choosing it as the default, optionally signing in to turn on synchronization, and then
 * finishing. Finishing opens MainSettingsActivity and, if the contact checkbox is ticked, starts a
 * contact import in BackgroundService. onCreate skips the wizard when the input method is already
 * default and the device is either offline or already signed in, and it hides the sync step when
 * offline. The buttons do not track progress themselves; each time the window gains focus,
 * onWindowFocusChanged re-reads system state and chooses one of the four step display methods. The
 * flags set by onResume and the click handlers decide whether a completed setup jumps straight to
 * settings or shows the finish step.
 */
package com.selberio.wizard;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selberio.ime.BackgroundService;
import com.selberio.ime.SelbeRio;
import com.selberio.ime.R;
import com.selberio.module.TaskScheduler;
import com.selberio.module.account.AccountHelper;
import com.selberio.module.account.Authenticator;
import com.selberio.module.account.Authenticator.AuthenticateCallback;
import com.selberio.module.instrumentation.Instrumentation;
import com.selberio.module.setting.SettingField;
import com.selberio.module.setting.SettingMgr;
import com.selberio.msa.MSAManager;
import com.selberio.preferences.MainSettingsActivity;
import com.selberio.roaming.SynchronizationTask;
import com.selberio.util.IntentActions;

import java.util.List;

public class SetupWizardActivity extends Activity
{
	/**
	 * Fetched in onCreate after the layout is set; isImeEnabled and the picker button both depend
	 * on it, so neither may run before onCreate.
	 */
	private InputMethodManager mInputMethodMgr = null;
	private Button mEnableBtn = null;
	private Button mSetDefaultBtn = null;
	private Button mSetupSycnBtn = null;
	private Button mSkipSyncBtn = null;
	private TextView mEnableLabel = null;
	private TextView mSetDefaultLabel = null;
	private TextView mSetupSyncLabel = null;
	private RelativeLayout mImportContactLayout = null;
	private ImageView mImportContact = null;
	/**
	 * Starts true, so contacts are imported unless the user taps the checkbox; the click handler
	 * flips it and swaps the drawable to match.
	 */
	private boolean mImportContactChecked = true;
	private Button mFinishBtn = null;
  
  private ImageView mFirstStepOk = null;
  private ImageView mSecondStepOk = null;
  private ImageView mThirdStepOk = null;
  private RelativeLayout mThirdSetp = null;
  
  /**
   * True at construction and again after each onResume, and cleared at the end of every focus
   * gain. It therefore marks the first focus gain after a resume, such as coming back from the
   * input method settings screen.
   */
  private boolean mIsOnResumeCalled = true;
  /**
   * Set only by the skip button; it lets the focus handler show the finish step even though no
   * account exists.
   */
  private boolean mUserSkipSetupAccount = false;
  /**
   * Read once in onCreate through AccountHelper and later overwritten by the sign-in result; it
   * decides whether the sync step counts as done and whether its check mark shows.
   */
  private boolean mHasAccount = false;
  /**
   * Set by the sign-in callback so the next focus gain takes the finish branch instead of
   * forwarding straight to settings; that focus gain clears it again.
   */
  private boolean mReturnFromSignIn = false;
  
	/**
	 * DISABLE_COLOR is used for labels of steps that are done or not yet reached; NORMAL_COLOR is
	 * used for the one step waiting for the user.
	 */
	private final int DISABLE_COLOR = 0xff7b909f;
	private final int NORMAL_COLOR = 0xff000000;
	private Resources mResources = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mResources = this.getResources();
    
    // Checked before the layout is built because the early-exit test below needs it.
    mHasAccount = isAccountSignIn();		

    // Nothing is left to do when the IME is already default and either sync cannot be offered
    // (offline) or an account already exists. For example, default, online and no account keeps
    // the wizard open to offer sign-in. finish() does not return from onCreate, so the layout
    // below is still built on this path.
    if (isImeDefault() && (!isConnectionOkay() || mHasAccount)) {
      startSettingActivity();
      finish();
    }
    
		this.setContentView(R.layout.setup_wizard_layout);
		mInputMethodMgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		initViews();
		adjustViewSize();
    
    // The third step's visibility is set only here, so a network that appears later does not bring
    // the step back. The display methods and the focus handler test this visibility to know
    // whether a sync step exists.
    if (!isConnectionOkay()) {
      mThirdSetp.setVisibility(View.GONE);
    }
    
    MSAManager.getInstance().checkMSAUpdate(this);
	}

	/**
	 * Overwrites LayoutParams in place with sizes computed by LayoutHelper. It runs right after
	 * setContentView, before the first layout pass, so that pass picks up the new values.
	 */
	private void adjustViewSize() {
    LayoutHelper helper = new LayoutHelper(this);
		RelativeLayout.MarginLayoutParams layoutParams =
			(RelativeLayout.MarginLayoutParams)findViewById(R.id.wizard_enable_title_layout).getLayoutParams();
		layoutParams.height = helper.titleHeight;
    
		layoutParams = (RelativeLayout.MarginLayoutParams)findViewById(R.id.wizard_logo).getLayoutParams();
		layoutParams.width = helper.logoWidth;
		layoutParams.height = helper.logoHeight;
		layoutParams.leftMargin = helper.logoMarginLeft;
    
		layoutParams = (RelativeLayout.MarginLayoutParams)findViewById(R.id.enable_bing_ime).getLayoutParams();
		layoutParams.leftMargin = helper.enableLabelMarginLeft;
    
    layoutParams = (RelativeLayout.MarginLayoutParams)findViewById(R.id.wizard_disable_alert).getLayoutParams();
    layoutParams.leftMargin = layoutParams.rightMargin = helper.sectionMarginX;
    
    View sectionRoot = findViewById(R.id.wizard_first_step_layout);
    sectionRoot.setPadding(0, 0, 0, helper.stepInsideMargin);
    layoutParams = (RelativeLayout.MarginLayoutParams)sectionRoot.getLayoutParams();
    layoutParams.bottomMargin = helper.sectionMarginY;
    layoutParams.leftMargin = layoutParams.rightMargin = helper.sectionMarginX;
    layoutParams = (RelativeLayout.MarginLayoutParams)findViewById(R.id.wizard_first_step_label).getLayoutParams();
    layoutParams.topMargin = layoutParams.leftMargin = helper.stepInsideMargin;
    layoutParams = (RelativeLayout.MarginLayoutParams)findViewById(R.id.wizard_first_step_complete_img).getLayoutParams();
    layoutParams.width = helper.greenCheckWidth;
    layoutParams.height = helper.greenCheckHeight;
    layoutParams = (RelativeLayout.MarginLayoutParams)findViewById(R.id.wizard_first_step_button).getLayoutParams();
    layoutParams.width = helper.stepButtonWidth;
    layoutParams.height = helper.stepButtonHeight;
    layoutParams.rightMargin = helper.stepInsideMargin;
    
    sectionRoot = findViewById(R.id.wizard_second_step_layout);
    layoutParams = (RelativeLayout.MarginLayoutParams)sectionRoot.getLayoutParams();
    layoutParams.leftMargin = layoutParams.rightMargin = helper.sectionMarginX;
    layoutParams.bottomMargin = helper.sectionMarginY;
    sectionRoot.setPadding(0, 0, 0, helper.stepInsideMargin);
    layoutParams = (RelativeLayout.MarginLayoutParams)findViewById(R.id.wizard_second_step_label).getLayoutParams();
    layoutParams.topMargin = layoutParams.rightMargin = layoutParams.leftMargin = helper.stepInsideMargin;
    layoutParams = (RelativeLayout.MarginLayoutParams)findViewById(R.id.wizard_second_step_complete_img).getLayoutParams();
    layoutParams.width = helper.greenCheckWidth;
    layoutParams.height = helper.greenCheckHeight;
    layoutParams = (RelativeLayout.MarginLayoutParams)findViewById(R.id.wizard_second_step_button).getLayoutParams();
    layoutParams.width = helper.stepButtonWidth;
    layoutParams.height = helper.stepButtonHeight;
    layoutParams.rightMargin = helper.stepInsideMargin;
    
    sectionRoot = findViewById(R.id.wizard_third_step_layout);
    layoutParams = (RelativeLayout.MarginLayoutParams)sectionRoot.getLayoutParams();
    layoutParams.leftMargin = layoutParams.rightMargin = helper.sectionMarginX;
    layoutParams.bottomMargin = helper.sectionMarginY;
    sectionRoot.setPadding(0, 0, 0, helper.stepInsideMargin);
    layoutParams = (RelativeLayout.MarginLayoutParams)findViewById(R.id.wizard_third_step_label).getLayoutParams();
    layoutParams.leftMargin = layoutParams.topMargin = helper.stepInsideMargin;
    layoutParams = (RelativeLayout.MarginLayoutParams)findViewById(R.id.wizard_third_step_complete_img).getLayoutParams();
    layoutParams.width = helper.greenCheckWidth;
    layoutParams.height = helper.greenCheckHeight;
    layoutParams = (RelativeLayout.MarginLayoutParams)findViewById(R.id.wizard_third_step_button).getLayoutParams();
    layoutParams.width = helper.stepButtonWidth;
    layoutParams.height = helper.stepButtonHeight;
    layoutParams.rightMargin = helper.stepInsideMargin;
    
    layoutParams = (RelativeLayout.MarginLayoutParams)findViewById(R.id.wizard_third_step_skip_button).getLayoutParams();
    layoutParams.width = helper.stepButtonWidth;
    layoutParams.height = helper.stepButtonHeight;    
    // With a button width of 100 and an inner margin of 10, the skip button's right margin is 120.
    // If both buttons share the same right edge, this leaves a 10-unit gap left of the sync
    // button, which spans 10 to 110.
    layoutParams.rightMargin = helper.stepButtonWidth + helper.stepInsideMargin * 2;
    
    layoutParams = (RelativeLayout.MarginLayoutParams)findViewById(R.id.wizard_import_contact_root).getLayoutParams();
    layoutParams.leftMargin = helper.sectionMarginX;
    layoutParams = (RelativeLayout.MarginLayoutParams)findViewById(R.id.wizard_import_contact).getLayoutParams();
    layoutParams.width = helper.checkboxWidth;
    layoutParams.height = helper.checkboxHeight;
    layoutParams.rightMargin = helper.checkboxMarginRight;
    
    layoutParams = (RelativeLayout.MarginLayoutParams)findViewById(R.id.wizard_finish).getLayoutParams();
    layoutParams.width = helper.finishallWidth;
    layoutParams.height = helper.finishallHeight;
    // The finish button's top gap reuses twice the horizontal section margin rather than the
    // vertical one.
    layoutParams.topMargin = helper.sectionMarginX * 2;   
	}
  
	/**
	 * The click handlers only open system UI, start sign-in or flip flags. The visible step is
	 * updated later, when the window regains focus and onWindowFocusChanged re-reads the state.
	 */
	private void initViews() {
		mEnableBtn = findViewById(R.id.wizard_first_step_button);
		mSetDefaultBtn = findViewById(R.id.wizard_second_step_button);
    mSetupSycnBtn = findViewById(R.id.wizard_third_step_button);
    mSkipSyncBtn = findViewById(R.id.wizard_third_step_skip_button);
		mEnableLabel = findViewById(R.id.wizard_first_step_label);
		mSetDefaultLabel = findViewById(R.id.wizard_second_step_label);
    mSetupSyncLabel = findViewById(R.id.wizard_third_step_label);
    
		mFirstStepOk = findViewById(R.id.wizard_first_step_complete_img);
		mSecondStepOk = findViewById(R.id.wizard_second_step_complete_img);
    mThirdStepOk = findViewById(R.id.wizard_third_step_complete_img);
    
		mImportContactLayout = findViewById(R.id.wizard_import_contact_root);
		// Looked up inside its own root layout, which the step display methods show or hide as a
		// whole.
		mImportContact = mImportContactLayout.findViewById(R.id.wizard_import_contact);
		mImportContact.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mImportContactChecked = !mImportContactChecked;
				if (mImportContactChecked) {
					mImportContact.setImageDrawable(mResources.getDrawable(R.drawable.wizard_checkbox_checked));
				} else {
					mImportContact.setImageDrawable(mResources.getDrawable(R.drawable.wizard_checkbox_unchecked));
				}
			}
		});

		mFinishBtn = findViewById(R.id.wizard_finish);
    
    mThirdSetp = findViewById(R.id.wizard_third_step_layout);

		mEnableBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the system screen where the input method is enabled. NO_HISTORY and
				// EXCLUDE_FROM_RECENTS keep that screen out of the back stack and recents once it
				// is left. Returning to the wizard triggers onResume and a focus gain, which
				// re-checks step one.
				Intent intent = new Intent(android.provider.Settings.ACTION_INPUT_METHOD_SETTINGS);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
						      			Intent.FLAG_ACTIVITY_NEW_TASK |
						      			Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
						      			Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
						      			Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				startActivity(intent);
			}
		});

		mSetDefaultBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker is a system dialog; when it closes the wizard regains focus, and that
				// is how the new default is detected.
				mInputMethodMgr.showInputMethodPicker();
			}
		});

		mFinishBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
        forwardToSettings();
			}
		});
    
    mSetupSycnBtn.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Users who are already signed in skip authentication and go straight to enabling sync.
        if (!mHasAccount) {
          Instrumentation.getInstance().sendActionInstr("SyncAccount", "SignIn");
          AuthenticateCallback callback = new AuthenticateCallback() {
            @Override
            public void onCompleted(boolean isSucceeded, String errorMessage) {
              // mHasAccount now decides whether the finish step shows the sync check mark.
              // mReturnFromSignIn sends the next focus gain into the finish branch, even if
              // onResume ran in between.
              mHasAccount = isSucceeded;
              mReturnFromSignIn = true;
              if (!isSucceeded) {
                Instrumentation.getInstance().sendActionInstr("Failed", "SignIn");
                // Falls back to a generic string when the authenticator gives no message, so the
                // toast is never blank.
                String info = TextUtils.isEmpty(errorMessage) ?
                                  getString(R.string.oauth_account_error) : errorMessage;
                Toast.makeText(getApplicationContext(), info, Toast.LENGTH_SHORT).show();
              } else {
                Instrumentation.getInstance().sendActionInstr("Succeed", "SignIn");
                setSyncEnable(true);
              }
            }

            // Cancelling changes no flag, so the next focus gain after a resume shows the sync
            // step again, because there is still no account.
            @Override
            public void onCanceled() {
            }
          };
          Authenticator.authenticate(SetupWizardActivity.this, callback);
        } else {
          setSyncEnable(true);
        }
      }
    });

    mSkipSyncBtn.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // No other window took focus, so the handler is called directly. mIsOnResumeCalled was
        // cleared by the focus gain that showed this step, so the else branch runs and, with
        // mUserSkipSetupAccount set, shows the finish step.
        setSyncEnable(false);
        mUserSkipSetupAccount = true;
        onWindowFocusChanged(true);
      }
    });
	}
  
	/**
	 * If the checkbox is ticked, it turns on the contact dictionary setting, initializing
	 * SettingMgr with the application context before getInstance. It then asks BackgroundService
	 * to import contacts. The wizard finishes either way.
	 */
	private void saveChoiceAndFinish() {
		if (mImportContactChecked) {
			SettingMgr.initialize(getApplicationContext());
			SettingMgr.getInstance().setValue(SettingField.USE_CONTACT_DICT,
					Boolean.toString(true));
			Intent intent = new Intent(getApplicationContext(), BackgroundService.class);
			intent.setAction(IntentActions.RUN_IMPORT_CONTACT_TASK.ACTION);
			// start BackgroundService to import contact.
			startService(intent);
		}
		finish();
	}
  
	private void startSettingActivity() {
		Intent intent = new Intent(this, MainSettingsActivity.class);
		startActivity(intent);
	}
  
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			if (isImeEnabled()) {
				if (isImeDefault()) {
          if (mIsOnResumeCalled && !mReturnFromSignIn) {
            if (mThirdSetp.getVisibility() == View.VISIBLE) {
              if (mHasAccount) {
                forwardToSettings();
              } else {
                thirdStepDisplay();
              }
            } else {
              forwardToSettings();
            }
          } else {
            if (mReturnFromSignIn) {
              mReturnFromSignIn = false;
            }
            
            if (mThirdSetp.getVisibility() == View.VISIBLE) {
              if (mUserSkipSetupAccount || mHasAccount) {
                finishStepDisplay();
              } else {
                thirdStepDisplay();
              }
            } else {
              finishStepDisplay();
            }
            
            // Hides the alert once the IME is both enabled and default.
            findViewById(R.id.wizard_disable_alert).setVisibility(View.GONE);
            setRequestedOrientation(mResources.getConfiguration().orientation);
          }
        } else {
					secondStepDisplay();
          // Clears any orientation request made by the default branch, so the system chooses again
          // while step two is shown.
          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
			} else {
				firstStepDisplay();
			}
      
      // Cleared after every focus gain, so later focus gains without an onResume take the else
      // branch above.
      if (mIsOnResumeCalled) {
        mIsOnResumeCalled = false;
      }
		}
	}
  
  @Override
  public void onResume() {
    super.onResume();
    // Marks the next focus gain as following a resume, for example returning from the input method
    // settings screen.
    mIsOnResumeCalled = true;
  }
  
	/**
	 * Compares the short component string, which holds both package and class, of each enabled
	 * input method with this app's SelbeRio service. An empty list gives false.
	 */
	private boolean isImeEnabled() {
		ComponentName myInputMethod = new ComponentName(this,
				SelbeRio.class);

		List<InputMethodInfo> enabledInputMethodInfos = 
				mInputMethodMgr.getEnabledInputMethodList();

		for (InputMethodInfo im : enabledInputMethodInfos) {
			if (im.getComponent().toShortString()
					.equals(myInputMethod.toShortString())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * DEFAULT_INPUT_METHOD holds a flattened component name. A missing value or one that does not
	 * parse yields false rather than an exception.
	 */
	private boolean isImeDefault() {
		String defaultInputMethodId = Settings.Secure.getString(
				getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
		// no default input method set, or not a valid component name
		ComponentName defaultInputMethod = defaultInputMethodId == null ? null
				: ComponentName.unflattenFromString(defaultInputMethodId);
		if (defaultInputMethod == null) {
			return false;
		}
		ComponentName myInputMethod = new ComponentName(
				this, SelbeRio.class);

		String currentIME = defaultInputMethod.toShortString();
		if (!TextUtils.isEmpty(currentIME)
				&& currentIME.equals(myInputMethod.toShortString())) {
			return true;
		}
		return false;
	}
	
	/**
	 * With no active network, getActiveNetworkInfo gives null and this returns false; onCreate
	 * calls it twice.
	 */
	private boolean isConnectionOkay() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}
  
  private boolean isAccountSignIn() {
    return AccountHelper.accountExists(getApplicationContext());
  }
  
  /**
   * SettingMgr, Instrumentation and TaskScheduler are initialized with the application context
   * before SynchronizationTask is switched on or off.
   */
  private void setSyncEnable(boolean enable) {
    Context context = this.getApplicationContext();
    SettingMgr.initialize(context);
    Instrumentation.initialize(context);
    TaskScheduler.initialize(context);
    if (enable) {
      SynchronizationTask.enableSynchronizationTask(context);
    } else {
      SynchronizationTask.disableSynchronizationTask(context);
    }
  }
  
	/**
	 * Each step display method sets the state of every widget it handles, so the result does not
	 * depend on which step was shown before. Third-step widgets are touched only while that
	 * section is visible.
	 */
	private void firstStepDisplay() {
		mEnableBtn.setVisibility(View.VISIBLE);
		mEnableLabel.setTextColor(NORMAL_COLOR);
		mFirstStepOk.setVisibility(View.GONE);
		mSetDefaultLabel.setTextColor(DISABLE_COLOR);
		mSetDefaultBtn.setVisibility(View.GONE);
		mSecondStepOk.setVisibility(View.GONE);
    if (mThirdSetp.getVisibility() == View.VISIBLE) {
      mSetupSycnBtn.setVisibility(View.GONE);
      mSkipSyncBtn.setVisibility(View.GONE);
      mSetupSyncLabel.setTextColor(DISABLE_COLOR);
      mThirdStepOk.setVisibility(View.GONE);
    }
		mFinishBtn.setVisibility(View.GONE);
		mImportContactLayout.setVisibility(View.GONE);
	}

	private void secondStepDisplay() {
		mFirstStepOk.setVisibility(View.VISIBLE);
		mEnableBtn.setVisibility(View.GONE);
		mEnableLabel.setTextColor(DISABLE_COLOR);
		mSecondStepOk.setVisibility(View.GONE);
		mSetDefaultLabel.setTextColor(NORMAL_COLOR);
		mSetDefaultBtn.setVisibility(View.VISIBLE);
    if (mThirdSetp.getVisibility() == View.VISIBLE) {
      mSetupSycnBtn.setVisibility(View.GONE);
      mSkipSyncBtn.setVisibility(View.GONE);
      mSetupSyncLabel.setTextColor(DISABLE_COLOR);
      mThirdStepOk.setVisibility(View.GONE);
    }
		mFinishBtn.setVisibility(View.GONE);
		mImportContactLayout.setVisibility(View.GONE);
	}
  
  /**
   * Unlike the other display methods, this does not check the sync section's visibility. Both
   * callers reach it only when that section is visible.
   */
  private void thirdStepDisplay() {
    mEnableBtn.setVisibility(View.GONE);
		mEnableLabel.setTextColor(DISABLE_COLOR);
		mFirstStepOk.setVisibility(View.VISIBLE);
		mSetDefaultBtn.setVisibility(View.GONE);
		mSetDefaultLabel.setTextColor(DISABLE_COLOR);
		mSecondStepOk.setVisibility(View.VISIBLE);
    mSetupSycnBtn.setVisibility(View.VISIBLE);
    mSkipSyncBtn.setVisibility(View.VISIBLE);
    mSetupSyncLabel.setTextColor(NORMAL_COLOR);
    mThirdStepOk.setVisibility(View.GONE);
		mFinishBtn.setVisibility(View.GONE);
		mImportContactLayout.setVisibility(View.GONE);
  }

	private void finishStepDisplay() {
		mEnableBtn.setVisibility(View.GONE);
		mEnableLabel.setTextColor(DISABLE_COLOR);
		mFirstStepOk.setVisibility(View.VISIBLE);
		mSetDefaultBtn.setVisibility(View.GONE);
		mSetDefaultLabel.setTextColor(DISABLE_COLOR);
		mSecondStepOk.setVisibility(View.VISIBLE);
    if (mThirdSetp.getVisibility() == View.VISIBLE) {
      mSetupSycnBtn.setVisibility(View.GONE);
      mSkipSyncBtn.setVisibility(View.GONE);
      mSetupSyncLabel.setTextColor(DISABLE_COLOR);
      // A skipped sign-in leaves the sync check mark hidden even though the finish step is shown.
      if (mHasAccount) {
        mThirdStepOk.setVisibility(View.VISIBLE);
      } else {
        mThirdStepOk.setVisibility(View.GONE);
      }
    }
		mFinishBtn.setVisibility(View.VISIBLE);
		mImportContactLayout.setVisibility(View.VISIBLE);
	}
  
  /**
   * Settings is started before saveChoiceAndFinish ends the wizard, so the settings screen is what
   * remains in front.
   */
  private void forwardToSettings() {
    startSettingActivity();
    saveChoiceAndFinish();
  }
}
