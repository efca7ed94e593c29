/*
 * Binds the views of the activity_main layout to typed fields so that an activity can reach them
 * without its own lookups. Either inflate path creates the layout and passes its root to bind.
 * bind searches the root for each of nine required views in a fixed order and fails on the first
 * one that is absent. A binding is built only when all nine are found, so every public field of a
 * returned instance refers to a real view.
 */
package net.torlavia.agent.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import net.torlavia.agent.R;

public final class ActivityMainBinding implements ViewBinding {
    /**
     * Kept private and handed out only through getRoot, which gives the ViewBinding contract the
     * layout's top-level ScrollView.
     */
    private final ScrollView rootView;

    /**
     * All of these fields are final and are set once by the constructor, which bind calls only
     * after it has found every view.
     */
    public final EditText codeField;

    public final MaterialButton connectButton;

    public final LinearLayout connectSection;

    public final TextView deviceText;

    public final MaterialButton enrollButton;

    public final LinearLayout enrollSection;

    public final MaterialButton resetButton;

    public final EditText serverField;

    public final TextView statusText;

    private ActivityMainBinding(ScrollView rootView, EditText codeField, MaterialButton connectButton, LinearLayout connectSection, TextView deviceText, MaterialButton enrollButton, LinearLayout enrollSection, MaterialButton resetButton, EditText serverField, TextView statusText) {
        this.rootView = rootView;
        this.codeField = codeField;
        this.connectButton = connectButton;
        this.connectSection = connectSection;
        this.deviceText = deviceText;
        this.enrollButton = enrollButton;
        this.enrollSection = enrollSection;
        this.resetButton = resetButton;
        this.serverField = serverField;
        this.statusText = statusText;
    }

    public ScrollView getRoot() {
        return this.rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        // Uses no parent, so the inflated tree starts out detached and gets no layout params from
        // a container.
        return inflate(inflater, null, false);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Passing false here keeps the return value as the layout root rather than the parent, so
        // bind receives the ScrollView; attaching is then done by hand on the next line, and a
        // null parent with attachToParent set to true reaches addView on null.
        View view = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent)
            parent.addView(view);
        return bind(view);
    }

    public static ActivityMainBinding bind(View rootView) {
        // ID of the first required view that could not be found
        int missingId = R.id.codeField;
        EditText codeField = ViewBindings.findChildViewById(rootView, R.id.codeField);
        // When codeField is absent this block is skipped and missingId keeps its initial value, so
        // that case needs no else branch.
        if (codeField != null) {
            MaterialButton connectButton = ViewBindings.findChildViewById(rootView, R.id.connectButton);
            if (connectButton != null) {
                LinearLayout connectSection = ViewBindings.findChildViewById(rootView, R.id.connectSection);
                if (connectSection != null) {
                    TextView deviceText = ViewBindings.findChildViewById(rootView, R.id.deviceText);
                    if (deviceText != null) {
                        MaterialButton enrollButton = ViewBindings.findChildViewById(rootView, R.id.enrollButton);
                        if (enrollButton != null) {
                            LinearLayout enrollSection = ViewBindings.findChildViewById(rootView, R.id.enrollSection);
                            if (enrollSection != null) {
                                MaterialButton resetButton = ViewBindings.findChildViewById(rootView, R.id.resetButton);
                                if (resetButton != null) {
                                    EditText serverField = ViewBindings.findChildViewById(rootView, R.id.serverField);
                                    if (serverField != null) {
                                        TextView statusText = ViewBindings.findChildViewById(rootView, R.id.statusText);
                                        // This is the only success path; the cast assumes the
                                        // layout root is a ScrollView, and a root of another type
                                        // would throw ClassCastException.
                                        if (statusText != null)
                                            return new ActivityMainBinding((ScrollView)rootView, codeField, connectButton, connectSection, deviceText, enrollButton, enrollSection, resetButton, serverField, statusText);
                                        missingId = R.id.statusText;
                                    } else {
                                        missingId = R.id.serverField;
                                    }
                                } else {
                                    missingId = R.id.resetButton;
                                }
                            } else {
                                missingId = R.id.enrollSection;
                            }
                        } else {
                            missingId = R.id.enrollButton;
                        }
                    } else {
                        missingId = R.id.deviceText;
                    }
                } else {
                    missingId = R.id.connectSection;
                }
            } else {
                missingId = R.id.connectButton;
            }
        }
        // For example, if every view up to enrollSection is found but resetButton is missing,
        // missingId was set to R.id.resetButton and the message ends with its full name in
        // package:id/resetButton form.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(missingId)));
    }
}
