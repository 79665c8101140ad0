/*
 * Opens the system contacts editor prefilled from the function's parameters. Name, company,
 * position, phone, email and notes are read with CouchTyper.toString and put on an ACTION_INSERT
 * intent for raw contacts, which is started from the given fragment.
 */
package com.prirero.android.functions;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.provider.ContactsContract;

import com.prirero.android.helpers.CouchTyper;

import java.util.Map;

class AddContactFunction extends PrireRoFunction {

    private static final String firstNameKey = "fname";
    private static final String lastNameKey = "lname";
    private static final String companyKey = "company";
    private static final String positionKey = "position";
    private static final String phoneKey = "phone";
    private static final String emailKey = "email";
    private static final String notesKey = "notes";

    protected static final String TAG = AddContactFunction.class.getSimpleName();

	@Override
    public void execute(Fragment frg, Activity activity) {
        Map<String, Object> eventData = getParameters();
        // No parameters means no editor is opened.
        if (eventData == null) {
            return;
        }
        String firstName = CouchTyper.toString(eventData.get(firstNameKey));
        String lastName = CouchTyper.toString(eventData.get(lastNameKey));
        String company = CouchTyper.toString(eventData.get(companyKey));
        String position = CouchTyper.toString(eventData.get(positionKey));
        String phone = CouchTyper.toString(eventData.get(phoneKey));
        String email = CouchTyper.toString(eventData.get(emailKey));
        String notes = CouchTyper.toString(eventData.get(notesKey));

        // The name is the first and last name joined by one space, so fname A and lname B give "A
        // B". Phone and email are both marked as work entries, and finishActivityOnSaveCompleted
        // asks the contacts editor to close after saving.
        Intent addContactIntent = new Intent(Intent.ACTION_INSERT)
                .setType(ContactsContract.RawContacts.CONTENT_TYPE)
                .putExtra(ContactsContract.Intents.Insert.NAME, firstName + " " + lastName)
                .putExtra(ContactsContract.Intents.Insert.COMPANY, company)
                .putExtra(ContactsContract.Intents.Insert.JOB_TITLE, position)
                .putExtra(ContactsContract.Intents.Insert.PHONE, phone)
                .putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
                .putExtra(ContactsContract.Intents.Insert.EMAIL, email)
                .putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                .putExtra(ContactsContract.Intents.Insert.NOTES, notes)
                .putExtra("finishActivityOnSaveCompleted", true);

        // Started from frg, so frg must be non-null; the activity argument is not used.
        frg.startActivity(addContactIntent);
	}
}
