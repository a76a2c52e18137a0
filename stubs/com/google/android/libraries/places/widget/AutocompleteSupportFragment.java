/*
 * Stand-in for the Places SDK's AutocompleteSupportFragment (see Places): one text field. When the
 * user finishes typing (the keyboard's done action), the typed name is reported as the place.
 */
package com.google.android.libraries.places.widget;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;

import java.util.List;

public class AutocompleteSupportFragment extends Fragment {

    private EditText input;
    private CharSequence hint;
    private CharSequence text;
    private PlaceSelectionListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        input = new EditText(inflater.getContext());
        input.setSingleLine(true);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setHint(hint);
        input.setText(text);
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                final String name = view.getText().toString().trim();
                if (actionId == EditorInfo.IME_ACTION_DONE && listener != null && !name.isEmpty()) {
                    listener.onPlaceSelected(new Place() {
                        @Override
                        public String getName() {
                            return name;
                        }
                    });
                }
                return false;
            }
        });
        return input;
    }

    public void setHint(CharSequence hint) {
        this.hint = hint;
        if (input != null) {
            input.setHint(hint);
        }
    }

    public void setText(CharSequence text) {
        this.text = text;
        if (input != null) {
            input.setText(text);
        }
    }

    /** The typed name is the only field this stand-in has to give. */
    public void setPlaceFields(List<Place.Field> fields) {
    }

    /** No suggestions are fetched, so there is nothing to narrow to a country. */
    public void setCountry(String country) {
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }
}
