/*
 * Shows a four-digit PIN pad that either checks the stored passcode, to unlock the host activity
 * or to turn the app lock off, or walks the user through setting a new one. The action given to
 * newInstance picks a starting state in onCreate. Each digit press fills a circle in
 * onDigitPressed, and the fourth press hands off to onPasswordComplete, which compares the entry
 * against the "password" preference and advances the state. The state, the typed strings and
 * digitCount are fields shared by the click handlers and the delayed runnables. On success it
 * writes the "password" and "enable_app_lock" preferences, updates MainActivity.lockState and
 * calls the listener.
 */
package com.calvetix.callrecorder.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.media.auto.callrecorder.R;
import com.calvetix.callrecorder.MainActivity;
import com.calvetix.callrecorder.helper.AppUtils;
import com.calvetix.callrecorder.view.ToastHelper;

public class PassCodeFragment extends BaseDialogFragment {
    /**
     * App preferences from AppUtils, holding the "password" string and the "enable_app_lock" flag
     * that this screen reads and writes.
     */
    private SharedPreferences prefs;

    public static final String ACTION_SET_PASSWORD = "action_set_password";
    public static final String ACTION_ENTER_PASSWORD = "action_enter_password";
    public static final String ACTION_DISABLE_PASS = "action_disable_pass";

    /**
     * Step values for the state field; they are only compared with == and switch, so only their
     * being distinct matters.
     */
    public static final int STATE_CONFIRM_OLD = 88;
    public static final int STATE_ENTER_NEW = 89;
    public static final int STATE_RETYPE_NEW = 96;
    public static final int STATE_VERIFY = 97;

    /**
     * One of the three ACTION_ constants, read from the "extra_pass_action" argument in onCreate.
     */
    private String action;
    private Button[] buttons = new Button[10];
    private ImageView[] circleImages = new ImageView[4];
    /**
     * Digits of the entry in progress; only the first digitCount slots are current, because delete
     * lowers digitCount without clearing the slot.
     */
    private int[] digits = new int[4];
    private int digitCount = 0;
    /**
     * typedPassword holds the entry in every state but STATE_RETYPE_NEW; retypedPassword holds the
     * second entry when setting a code, and the two are compared to confirm it.
     */
    private String typedPassword = "";
    private String retypedPassword = "";
    private int state = STATE_ENTER_NEW;
    /**
     * Read once in onCreate; null means no passcode is stored.
     */
    private String savedPassword;

    private PassCodeListener listener;
    private Toolbar toolbar;
    private TextView textTitle;
    private Vibrator vibrator;

    public interface PassCodeListener {
        void onPasswordSet();

        void onPasswordDisabled();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = AppUtils.getPreferences(getActivity());
        savedPassword = prefs.getString("password", null);
        action = getArguments().getString("extra_pass_action");
        // Both checking actions share STATE_VERIFY, and onPasswordComplete later tells them apart
        // by action.
        if (ACTION_ENTER_PASSWORD.equals(action) || action.equals(ACTION_DISABLE_PASS)) {
            state = STATE_VERIFY;
        }
        // Setting a code while one is stored first asks for the current one: a stored code starts
        // in STATE_CONFIRM_OLD, none stored starts in STATE_ENTER_NEW. Other actions keep the
        // field's default.
        if (ACTION_SET_PASSWORD.equals(action)) {
            if (TextUtils.isEmpty(savedPassword)) {
                state = STATE_ENTER_NEW;
            } else {
                state = STATE_CONFIRM_OLD;
            }
        }
        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pass_code, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupToolbar(view);
        initButtons(view);
    }


    @Override
    public void popBackStack() {
        // When the fragment guards app entry, leaving it closes the whole activity instead of
        // popping back to whatever lies below.
        if (ACTION_ENTER_PASSWORD.equals(action)) {
            getActivity().finish();
        } else {
            super.popBackStack();
        }
    }

    private void initButtons(View view) {
        textTitle = view.findViewById(R.id.text_title);
        // The title matches the starting state; STATE_RETYPE_NEW is never a starting state, so it
        // has no case here.
        switch (state) {
            case STATE_ENTER_NEW:
                textTitle.setText(R.string.enter_new_password);
                break;
            case STATE_CONFIRM_OLD:
                textTitle.setText(R.string.enter_current_password);
                break;
            case STATE_VERIFY:
                textTitle.setText(R.string.title_enter_password);
                break;
            default:
                break;
        }
        buttons[0] = view.findViewById(R.id.btn_0);
        buttons[1] = view.findViewById(R.id.btn_1);
        buttons[2] = view.findViewById(R.id.btn_2);
        buttons[3] = view.findViewById(R.id.btn_3);
        buttons[4] = view.findViewById(R.id.btn_4);
        buttons[5] = view.findViewById(R.id.btn_5);
        buttons[6] = view.findViewById(R.id.btn_6);
        buttons[7] = view.findViewById(R.id.btn_7);
        buttons[8] = view.findViewById(R.id.btn_8);
        buttons[9] = view.findViewById(R.id.btn_9);

        circleImages[0] = view.findViewById(R.id.image_circle_1);
        circleImages[1] = view.findViewById(R.id.image_circle_2);
        circleImages[2] = view.findViewById(R.id.image_circle_3);
        circleImages[3] = view.findViewById(R.id.image_circle_4);

        // ColorStateList picks the first matching spec, so the pressed state must come before the
        // empty spec, which matches everything: dark gray while pressed, white otherwise.
        ColorStateList colorStateList = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_pressed},
                        new int[]{}
                },
                new int[]{
                        Color.DKGRAY,
                        Color.WHITE
                }
        );
        TextView buttonDel = view.findViewById(R.id.btn_del);
        buttonDel.setTextColor(colorStateList);

        for (int i = 0; i < 10; i++) {
            // A final copy, so each anonymous listener captures its own digit rather than the loop
            // variable.
            final int digit = i;
            buttons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDigitPressed(digit);
                }
            });
        }

        buttonDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removes the last digit by unfilling its circle; the digit stays in digits but is
                // overwritten by the next press. Does nothing when no digit is entered.
                if (digitCount > 0) {
                    circleImages[digitCount - 1].setImageResource(R.drawable.border_circle);
                    digitCount--;
                }
            }
        });
    }

    private void onDigitPressed(int digit) {
        // Presses after the fourth digit are ignored until digitCount is reset, which also blocks
        // input during the 300 ms delay in onPasswordComplete.
        if (digitCount < 4) {
            circleImages[digitCount].setImageResource(R.drawable.circle);
            digits[digitCount] = digit;
            digitCount++;
            if (digitCount == 4) {
                // all four digits entered
                if (state != STATE_RETYPE_NEW) {
                    // The target string is cleared first, because += would otherwise append to the
                    // previous attempt.
                    typedPassword = "";
                } else {
                    retypedPassword = "";
                }
                // Appends each digit in order as text, so 1, 0, 4, 7 gives "1047", and a leading
                // zero is kept.
                for (int d : digits) {
                    if (state == STATE_RETYPE_NEW) {
                        retypedPassword += d;
                    } else {
                        typedPassword += d;
                    }
                }
                onPasswordComplete();
            }
        }
    }

    private void onPasswordComplete() {
        // Checking compares at once; setting a code compares only after the delay below.
        if (state == STATE_VERIFY) {
            // verify action
            if (typedPassword.equals(savedPassword)) {
                // correct password
                if (ACTION_ENTER_PASSWORD.equals(action)) {
                    // The host is cast to MainActivity, so this path needs that activity.
                    MainActivity.lockState = MainActivity.STATE_UNLOCKED;
                    ((MainActivity) getActivity()).onUnlocked();
                } else if (action.equals(ACTION_DISABLE_PASS)) {
                    // disable lock
                    MainActivity.lockState = MainActivity.STATE_LOCK_DISABLED;
                    prefs.edit().putBoolean("enable_app_lock", false).apply();
                    // Passing null to putString removes the key, so a later read of "password"
                    // returns null and no code is stored.
                    prefs.edit().putString("password", null).apply();
                    ToastHelper.show(getActivity(), getString(R.string.msg_disable_app_lock), Toast.LENGTH_SHORT);
                    if (listener != null) {
                        listener.onPasswordDisabled();
                    }
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            } else {
                // wrong password
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < 4; i++) {
                            circleImages[i].setImageResource(R.drawable.border_circle);
                        }
                        digitCount = 0;
                    }
                }, 300);
                ToastHelper.show(getActivity(), getString(R.string.msg_password_wrong), Toast.LENGTH_SHORT);
                // Vibrates for 300 milliseconds.
                vibrator.vibrate(300);
            }
        } else {
            // set new password action
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The screen may have been left during the delay.
                    if (!isAdded())
                        return;
                    switch (state) {
                        case STATE_CONFIRM_OLD:
                            // A wrong current code leaves state at STATE_CONFIRM_OLD for another
                            // try.
                            if (typedPassword.equals(savedPassword)) {
                                state = STATE_ENTER_NEW;
                                textTitle.setText(R.string.enter_new_password);
                            } else {
                                ToastHelper.show(getActivity(), getString(R.string.msg_password_wrong), Toast.LENGTH_SHORT);
                                vibrator.vibrate(300);
                            }
                            break;

                        case STATE_ENTER_NEW:
                            // typedPassword now keeps the first entry, and the next four digits go
                            // to retypedPassword.
                            state = STATE_RETYPE_NEW;
                            textTitle.setText(R.string.retype_password);
                            break;

                        case STATE_RETYPE_NEW:
                            // For example, first "1234" and then "1234" saves the code, while
                            // "1234" and then "1243" goes to the else branch.
                            if (typedPassword.equals(retypedPassword)) {
                                if (listener != null) {
                                    listener.onPasswordSet();
                                }
                                ToastHelper.show(getActivity(), getString(R.string.msg_set_password_success), Toast.LENGTH_SHORT);
                                MainActivity.lockState = MainActivity.STATE_UNLOCKED;
                                // The code is stored as its digit string, the same form
                                // savedPassword is compared against.
                                prefs.edit().putString("password", retypedPassword).apply();
                                prefs.edit().putBoolean("enable_app_lock", true).apply();
                                getActivity().getSupportFragmentManager().popBackStack();
                            } else {
                                ToastHelper.show(getActivity(), getString(R.string.msg_retype_pass_not_match), Toast.LENGTH_SHORT);
                                // A mismatch restarts from the first entry; the current code does
                                // not need to be confirmed again.
                                state = STATE_ENTER_NEW;
                                textTitle.setText(R.string.enter_new_password);
                                vibrator.vibrate(300);
                            }
                            break;
                    }
                    // Runs after every branch, including the success branch that has just popped
                    // the fragment.
                    for (int i = 0; i < 4; i++) {
                        circleImages[i].setImageResource(R.drawable.border_circle);
                    }
                    digitCount = 0;
                }
            }, 300);

        }
    }

    private void setupToolbar(View view) {
        toolbar = view.findViewById(R.id.toolbar);
        // On the entry lock the toolbar and its back arrow are hidden; leaving then goes through
        // popBackStack, which closes the activity.
        if (action.equals(ACTION_ENTER_PASSWORD)) {
            // hide toolbar
            toolbar.setVisibility(View.GONE);
        } else {
            if (action.equals(ACTION_SET_PASSWORD)) {
                toolbar.setTitle(R.string.title_set_password);
            } else if (action.equals(ACTION_DISABLE_PASS)) {
                toolbar.setTitle(R.string.title_disable_app_lock);
            }
            toolbar.setNavigationIcon(R.drawable.ic_back);
            // The back arrow uses the overridden popBackStack, so it follows the same rule as any
            // other exit.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popBackStack();
                }
            });
        }
    }

    /**
     * The listener is stored only in the field, not in the arguments bundle, so a fragment the
     * system recreates has none; each call checks it for null.
     */
    public static PassCodeFragment newInstance(String action, PassCodeListener callback) {
        Bundle bundle = new Bundle();
        bundle.putString("extra_pass_action", action);
        PassCodeFragment fragment = new PassCodeFragment();
        fragment.setArguments(bundle);
        fragment.listener = callback;
        return fragment;
    }

}
