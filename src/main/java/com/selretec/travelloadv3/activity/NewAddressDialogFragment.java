/*
 * Dialog for entering or editing a postal address with five fields. newInstance stores the given
 * address, which may be null, in the arguments. onCreate reads it back and onCreateView fills the
 * fields from it. On OK, with every field filled, the address is updated or created and sent to
 * the target fragment's onActivityResult with RESULT_OK, then the dialog closes.
 */
package com.selretec.travelloadv3.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.selretec.travelload.R;
import com.selretec.travelloadv3.contact.TLAddress;
import com.selretec.travelloadv3.utils.ErrorUtils;

/**
 * Create a fragment dialog box with text edit to add a new Address
 * 
 */
public class NewAddressDialogFragment extends DialogFragment {

  public static final String ADDRESS = "address";
  public static final String TITLE = "title";
	
	/**
	 * Address being edited; null means a new one is built when OK is pressed.
	 */
	private TLAddress address = null;

	public static NewAddressDialogFragment newInstance(TLAddress address) {
		NewAddressDialogFragment p = new NewAddressDialogFragment();

    Bundle args = new Bundle();
		// Holding the address in the arguments keeps it when the fragment is re-created.
		args.putSerializable(ADDRESS, address);
		p.setArguments(args);
		
		return p;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    address = (TLAddress) getArguments().getSerializable(ADDRESS);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    getDialog().setTitle(R.string.newAddress_add);
		View v = inflater.inflate(R.layout.new_address, container, false);
		
		final EditText type = (EditText) v.findViewById(R.id.editText1);
		final EditText street = (EditText) v.findViewById(R.id.editText2);
		final EditText postalCode = (EditText) v.findViewById(R.id.editText3);
		final EditText city = (EditText) v.findViewById(R.id.editText4);
    final EditText country = (EditText) v.findViewById(R.id.editText5);

    if (address != null) {
      type.setText(address.getType());
      street.setText(address.getStreet());
      postalCode.setText(address.getPostalCode());
      city.setText(address.getCity());
      country.setText(address.getCountry());
    }
		
		getDialog().setCancelable(true);
		
		View buttonOK = v.findViewById(R.id.button1);
		
		buttonOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
        // All five fields must be non-empty; otherwise an info dialog asks the user to fill them
        // and this dialog stays open.
        if (type.getText().length() > 0
            && street.getText().length() > 0
            && postalCode.getText().length() > 0
            && city.getText().length() > 0
            && country.getText().length() > 0) {
          // An address whose toString is not empty is changed in place. Otherwise a new TLAddress
          // is built, with null as the first and fourth constructor arguments.
          if (address != null && !"".equals(address.toString())) {
            // Save changed address
            address.setType(type.getText().toString());
            address.setStreet(street.getText().toString());
            address.setPostalCode(postalCode.getText().toString());
            address.setCity(city.getText().toString());
            address.setCountry(country.getText().toString());
          } else {
          	address = new TLAddress(null,
                  street.getText().toString(), 
                  city.getText().toString(), 
                  null,
                  postalCode.getText().toString(), 
                  country.getText().toString(), 
                  type.getText().toString());
          }
          // The address goes to the screen that opened the dialog.
          if (getTargetFragment() != null) {
            // The result is sent only when a target fragment was set; without one the dialog just
            // closes.
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, new Intent().putExtra(ADDRESS, address));
          }
          NewAddressDialogFragment.this.dismiss();
        } else {
          ErrorUtils.showInfo(getFragmentManager(), R.string.newEvent_fillout);
        }
			}
		});
		
		return v;
	}
}
