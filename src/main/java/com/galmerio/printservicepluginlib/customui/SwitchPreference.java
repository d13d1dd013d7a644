package com.galmerio.printservicepluginlib.customui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.galmerio.printservicepluginlib.R;

/**
 * A {@link android.preference.Preference} that displays a toggle button and a text.
 * <p>
 * If this preference is using the default layout, the widget used here is
 * {@link android.widget.Switch}. For more information on customizing the
 * switch texts, see {@link #setSwitchTextOff(int)} and {@link #setSwitchTextOn(int)}.
 * <p>
 * This preference will store a boolean into the SharedPreferences.
 */
@TargetApi (Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class SwitchPreference extends android.preference.SwitchPreference {
	// One listener instance is shared by every bind; a Switch holds only one listener, so
	// rebinding replaces it rather than adding another.
	private final CheckedChangeListener checkedListener = new CheckedChangeListener();

	private CharSequence switchTextOn;
    private CharSequence switchTextOff;
	// Set by onClick and cleared on the next bind, so one click produces at most one accessibility
	// click event.
	private boolean clickPending;

    public SwitchPreference(Context context) {
        this(context, null);
    }

    public SwitchPreference(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.switchPreferenceStyle);
    }

    // Switch texts pass through the setters, which turn a missing attribute into "". Summary
    // on/off may stay null, which updateSummaryView treats as not set.
    public SwitchPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Read the XML attributes
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SwitchPreference, defStyle, 0);
		setSummaryOn(typedArray.getString(R.styleable.SwitchPreference_summaryOn));
        setSummaryOff(typedArray.getString(R.styleable.SwitchPreference_summaryOff));
        setSwitchTextOn(typedArray.getString(R.styleable.SwitchPreference_switchTextOn));
		setSwitchTextOff(typedArray.getString(R.styleable.SwitchPreference_switchTextOff));
		setDisableDependentsState(typedArray.getBoolean(R.styleable.SwitchPreference_disableDependentsState, false));
        typedArray.recycle();
    }

	// Disabling the root also disables every descendant, so the title, summary, icon and switch
	// all grey out together.
	private void setEnabledRecursive(View view, boolean enabled) {
		view.setEnabled(enabled);
		if (view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) view;
			for (int i = viewGroup.getChildCount() - 1; i >= 0; i--) {
				setEnabledRecursive(viewGroup.getChildAt(i), enabled);
			}
		}
	}
	
    // Precedence is summaryOn when checked, summaryOff when unchecked, then the general summary.
    // The view is GONE only when all the applicable texts are null. An empty string counts as set
    // here, although onBindView hides an empty summary.
    void updateSummaryView(View view) {
    	boolean showSummary = true;

        final TextView summaryView = (TextView) view.findViewById(R.id.summary);
        if (summaryView != null) {
			if (isChecked() && getSummaryOn() != null) {
				CharSequence summary = getSummaryOn();
				summaryView.setText(summary);
				showSummary = false;
			}
			else if (!isChecked() && getSummaryOff() != null) {
				CharSequence summary = getSummaryOff();
				summaryView.setText(summary);
				showSummary = false;
			}
			
			if (showSummary) {
				// Fall back to the summary - if not null. 
				CharSequence summary = getSummary();
				if (summary != null) {
					summaryView.setText(summary);
					showSummary = false;
				}
			}
				
			// The view is visible only when one of the texts above was set
			int newVisibility = showSummary ? View.GONE : View.VISIBLE;
			if (newVisibility != summaryView.getVisibility()) {
				summaryView.setVisibility(newVisibility);
			}
        }
    }

    // The flag is cleared even when nothing is sent, so a later bind without a click never
    // announces one.
    void sendAccessibilityStateChange(View view) {
        AccessibilityManager accessibilityManager = (AccessibilityManager)getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (clickPending && accessibilityManager.isEnabled()) {
            AccessibilityEvent e = AccessibilityEvent.obtain();
            e.setEventType(AccessibilityEvent.TYPE_VIEW_CLICKED);
            view.onInitializeAccessibilityEvent(e);
            view.dispatchPopulateAccessibilityEvent(e);
            accessibilityManager.sendAccessibilityEvent(e);
        }
        clickPending = false;
    }

    /**
     * @return The text that will be drawn on the switch when it is NOT
     *         checked.
     */
    @Override
    public CharSequence getSwitchTextOff() {
        return switchTextOff;
    }

    /**
     * @return The text that will be drawn on the switch when it IS checked.
     */
    @Override
    public CharSequence getSwitchTextOn() {
        return switchTextOn;
    }
	
	// updateSummaryView runs last, so its on/off summary overrides the text and visibility set by
	// the summary block below.
	@Override
    protected void onBindView(View view) {
        final TextView titleView = (TextView) view.findViewById(R.id.title);
        if (titleView != null) {
            // Set Title
			CharSequence titleValue = getTitle();
			titleView.setText(titleValue);
        }

        final TextView summaryView = (TextView) view.findViewById(R.id.summary);
        if (summaryView != null) {
			// Show summary text if non-empty
			if (!TextUtils.isEmpty(getSummary())) {
				if (summaryView.getVisibility() != View.VISIBLE) {
					summaryView.setVisibility(View.VISIBLE);
				}
				
				summaryView.setText(getSummary());
			}
			else {
				if (summaryView.getVisibility() != View.GONE) {
					summaryView.setVisibility(View.GONE);
				}
			}
        }

        final ImageView imageView = (ImageView) view.findViewById(R.id.icon);
		final Drawable icon = getIcon();
        if (imageView != null) {
            if (icon != null) {
                imageView.setImageDrawable(icon);
            }
            // Hiding a null icon keeps the row from reserving empty space for it.
            imageView.setVisibility(icon != null ? View.VISIBLE : View.GONE);
        }

		// Apply this preference's enabled state to all of its views
        if (getShouldDisableView()) {
            setEnabledRecursive(view, isEnabled());
        }
		
		final View switchView = view.findViewById(R.id.switchWidget);
        // Any Checkable widget receives the checked state. The on/off texts and the change
        // listener only apply when it is a Switch.
        if (switchView != null && switchView instanceof Checkable) {
            // The listener of an earlier bind, maybe another preference's, must not hear this.
            if (switchView instanceof Switch) ((Switch) switchView).setOnCheckedChangeListener(null);
            ((Checkable) switchView).setChecked(isChecked());
            sendAccessibilityStateChange(switchView);

            if (switchView instanceof Switch) {
                final Switch switchWidget = (Switch) switchView;
                switchWidget.setTextOn(switchTextOn);
                switchWidget.setTextOff(switchTextOff);
                switchWidget.setOnCheckedChangeListener(checkedListener);
            }
        }

        updateSummaryView(view);
    }

    /**
	 * This method is called when a preference is clicked.
	 *
	 * This method may not be called if the user clicks on the preference widget.
	 */
    @Override
    protected void onClick() {	   
		// Invert value
		boolean newValue = !isChecked();		
		
		// Report the click to accessibility services on the next bind
		clickPending = true;
		
		// If change is not allowed, do not propagate action 
		if (!callChangeListener(newValue)) {
			// When the change listener rejects newValue, the checked state is left as is.
			return;
		}

		setChecked(newValue);
    }

	@Override
    protected View onCreateView(ViewGroup parent) {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The view is not attached here, because the preference list adds the returned view to its
        // parent itself.
        View result = layoutInflater.inflate(R.layout.switch_preference, parent, false);          
		
		return result;
    }

	@Override
    public void setSwitchTextOff(int resId) {
        setSwitchTextOff(getContext().getString(resId));
    }

    /**
     * Set the text displayed on the switch widget in the "OFF" state.
     *
     * @param offText
     *            The text to display in the "OFF" state.
     */
	@Override
    public void setSwitchTextOff(CharSequence offText) {
        // A null text is stored as "", so once the constructor has run, the getter never returns
        // null.
        switchTextOff = offText == null ? "" : offText;
        notifyChanged();
    }

	@Override
    public void setSwitchTextOn(int resId) {
        setSwitchTextOn(getContext().getString(resId));
    }

    /**
     * Set the text displayed on the switch widget in the "ON" state.
     *
     * @param onText
     *            The text to display in the "ON" state.
     */
	@Override
    public void setSwitchTextOn(CharSequence onText) {
        // A null text is stored as "", so the getter never returns null after construction.
        switchTextOn = onText == null ? "" : onText;
        notifyChanged();
    }

    private class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // On a veto the widget is turned back so it matches the stored value. Turning it back
            // fires this listener again with the previous value.
            if (!SwitchPreference.this.callChangeListener(isChecked)) {
                // Send back to previous state
                buttonView.setChecked(!isChecked);
                return;
            }

            SwitchPreference.this.setChecked(isChecked);
        }
    }
}
