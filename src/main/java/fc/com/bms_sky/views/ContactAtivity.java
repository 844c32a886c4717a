/*
 * Contact picker that reads the device contacts on a background task, lists them, and lets the
 * user mark up to ten to return to the calling activity as JSON. Loading starts when READ_CONTACTS
 * is available: directly below Android 6, and after the runtime check or the permission result on
 * later versions. readContacts fills contactList. Row taps toggle entries in filteredContactList,
 * which the adapter reads to show check marks and which the export item serializes with Gson into
 * the "contact_json" extra. doneBtnFlag tracks whether anything is selected and controls whether
 * export is enabled, through invalidateOptionsMenu.
 */
package fc.com.bms_sky.views;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fc.com.bms_sky.R;
import fc.com.bms_sky.models.Address;
import fc.com.bms_sky.models.Contact;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class ContactAtivity extends Activity {

    /**
     * Created in onPostExecute once loading finishes; null before that.
     */
    ListAdapter customAdapter;
    ListView listView;
    /**
     * Scratch lists that readContacts recreates for each contact.
     */
    ArrayList<Address> addressList;
    ArrayList<String> emailList;
    ArrayList<String> phoneList;
    /**
     * Every contact that has a phone number, in provider order; list positions map directly to its
     * indices.
     */
    ArrayList<Contact> contactList;
    /**
     * The user's selection in pick order, capped at ten, and the list that is exported.
     */
    ArrayList<Contact> filteredContactList;
    ProgressDialog progressDialog;
    /**
     * True while at least one contact is selected; onPrepareOptionsMenu reads it.
     */
    boolean doneBtnFlag = false;

    /**
     * One false entry per loaded contact, so it always has the same length as contactList.
     */
    ArrayList<Boolean> selIndexList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contact);

        listView = findViewById(R.id.listView);

        doneBtnFlag = false;

        // Home is shown as an up action titled "cancel". Choosing it finishes without calling
        // setResult, so the caller gets RESULT_CANCELED.
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(false);

        setTitle("cancel");

        // One non-cancelable dialog serves every load path, and onPostExecute dismisses it.
        progressDialog = new ProgressDialog(ContactAtivity.this);
        progressDialog.setMessage("Importing Contacts...");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        // On Android 6 and later, checkPermissions either starts the load or asks for permission,
        // and onRequestPermissionsResult then starts it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            checkPermissions();
        else {
            progressDialog.show();
            new contactsLoader().execute();
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View viewClicked,
                                    int position, long id) {

                // The position indexes contactList because the adapter shows that list in order.
                // contains and remove match through Contact.equals, and a tap on a selected row
                // unselects it and hides its check image.
                if (filteredContactList.contains(contactList.get(position))) {
                    ImageView selImg = viewClicked
                            .findViewById(R.id.selImg);
                    selImg.setVisibility(View.GONE);
                    filteredContactList.remove(contactList.get(position));
                } else {
                    // With ten contacts selected, an eleventh tap shows a toast and changes
                    // nothing.
                    if (filteredContactList.size() < 10) {
                        ImageView selImg = viewClicked
                                .findViewById(R.id.selImg);
                        selImg.setVisibility(View.VISIBLE);
                        filteredContactList.add(contactList.get(position));
                    } else {
                        Toast toast = Toast.makeText(ContactAtivity.this, "You can select maximum 10 contacts.", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                        toast.show();
                    }
                }

                boolean enableBtn = filteredContactList != null & filteredContactList.size() > 0;
                if (enableBtn) {
                    doneBtnFlag = true;
                } else {
                    doneBtnFlag = false;
                }

                // Makes onPrepareOptionsMenu run again, so the export item follows doneBtnFlag.
                ContactAtivity.this.invalidateOptionsMenu();
            }
        });

    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Export is disabled until a contact is selected and disabled again when the last one is
        // deselected.
        menu.findItem(R.id.action_export).setEnabled(doneBtnFlag);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void checkPermissions() {
        int hasReadContactPermission = checkSelfPermission(android.Manifest.permission.READ_CONTACTS);

        // When permission is already granted, the load starts. After an earlier refusal, an
        // explanation dialog asks again on OK. Otherwise the system prompt is shown. Request code
        // 2 matches the check in onRequestPermissionsResult.
        if (hasReadContactPermission != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(android.Manifest.permission.READ_CONTACTS)) {
                showMessageOKCancel("You need to allow access to Contacts",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestPermissions(new String[]{android.Manifest.permission.READ_CONTACTS},
                                        2);
                            }
                        });
                // Cancel in the explanation dialog leaves the list empty and makes no further
                // request.
                return;
            }
            requestPermissions(new String[]{android.Manifest.permission.READ_CONTACTS},
                    2);
            return;
        } else {
            progressDialog.show();
            new contactsLoader().execute();
        }
    }

    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        // A null negative listener means Cancel just closes the dialog.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == 2) {
            // An empty result, which the platform returns when the request is interrupted, is
            // treated as a denial: a toast is shown and the list stays empty.
            if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
                Toast toast = Toast.makeText(getApplicationContext(), "Permission Denied.", Toast.LENGTH_SHORT);
                toast.show();
            } else {
                progressDialog.show();
                new contactsLoader().execute();
            }
        }
        // The super call runs for every request code, including ones this screen does not handle.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Runs on the background thread. Each call recreates the selection and contact lists, then
     * runs three extra queries for every contact that has a phone number: phones, emails and
     * postal addresses.
     */
    public void readContacts() {
        filteredContactList = new ArrayList<Contact>();
        contactList = new ArrayList<Contact>();
        selIndexList = new ArrayList<Boolean>();

        String emailId = null;
        String fName = null;
        String lName = null;
        ContentResolver cr = getContentResolver();
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null,
                null, null, null);
        if (cur.getCount() > 0) {
            while (cur.moveToNext()) {
                // Contacts whose HAS_PHONE_NUMBER is not 1 are skipped completely and get no list
                // entry.
                if (Integer
                        .parseInt(cur.getString(cur
                                .getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) == 1) {

                    String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                    String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                    Contact contactInfo = new Contact();


                    // A multi-word name is split at its first space, so "Ann Marie Lee" gives
                    // first "Ann" and last "Marie Lee". A single word gets the literal last name
                    // "Last name". A null or empty name leaves both fields unset.
                    if (name != null && name.length() > 0) {
                        String nameSplitArray[] = name.split(" ");
                        if (nameSplitArray.length > 1) {
                            int index = name.indexOf(" ");
                            fName = name.substring(0, index);
                            lName = name.substring(index + 1);
                            contactInfo.setContactFirstName(fName);
                            contactInfo.setContactLastName(lName);
                        } else {
                            fName = nameSplitArray[0];
                            lName = "Last name";
                            contactInfo.setContactFirstName(fName);
                            contactInfo.setContactLastName(lName);

                        }
                    }

                    /**
                     * Get Phone Numbers
                     */
                    phoneList = new ArrayList<String>();
                    // These are reset for each contact, so one contact's numbers never carry over
                    // to the next.
                    String mobileNumber = null;
                    String landlineNumber = null;
                    Cursor pCur = cr
                            .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                    null,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                                            + " = ?", new String[]{id}, null);

                    // Across all phone rows, the last home number and the last mobile number are
                    // kept, and other types are ignored. Both setters run after every row, so a
                    // contact with only a mobile number has a null phone number.
                    while (pCur.moveToNext()) {
                        int type = pCur
                                .getInt(pCur
                                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

                        switch (type) {
                            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                                landlineNumber = pCur
                                        .getString(pCur
                                                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                                mobileNumber = pCur
                                        .getString(pCur
                                                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                break;
                        }
                        contactInfo.setPhoneNumbers(landlineNumber);
                        contactInfo.setMobileNumbers(mobileNumber);

                    }
                    pCur.close();

                    /**
                     * Get the first Email Address
                     */
                    emailList = new ArrayList<String>();
                    Cursor emailCur = cr
                            .query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                                    null,
                                    ContactsContract.CommonDataKinds.Email.CONTACT_ID
                                            + " = ?",
                                    new String[]{id}, null);
                    // Only the first email row is read; without any row the contact's email is not
                    // set.
                    if (emailCur.moveToNext()) {
                        emailId = emailCur
                                .getString(emailCur
                                        .getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                        contactInfo.setEmailIds(emailId);
                    }
                    emailCur.close();

                    /**
                     * Get Address
                     */
                    addressList = new ArrayList<Address>();
                    Cursor addrCur = getContentResolver().query(
                            ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = ?",
                            new String[]{id}, null, null);

                    String street = null;
                    String neighborhood = null;
                    String city = null;
                    String state = null;
                    String zipcode = null;
                    String country = null;

                    // Each address row overwrites every field, so the last postal address is the
                    // one kept. DATA is the formatted full address, which is stored as the
                    // address.
                    while (addrCur.moveToNext()) {


                        street = addrCur.getString(
                                addrCur.getColumnIndex(
                                        ContactsContract.CommonDataKinds.StructuredPostal.DATA));

                        neighborhood = addrCur.getString(
                                addrCur.getColumnIndex(
                                        ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD));

                        city = addrCur.getString(
                                addrCur.getColumnIndex(
                                        ContactsContract.CommonDataKinds.StructuredPostal.CITY));

                        state = addrCur.getString(
                                addrCur.getColumnIndex(
                                        ContactsContract.CommonDataKinds.StructuredPostal.REGION));

                        zipcode = addrCur.getString(
                                addrCur.getColumnIndex(
                                        ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));

                        country = addrCur.getString(
                                addrCur.getColumnIndex(
                                        ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));

                        contactInfo.setCity(city);
                        contactInfo.setState(state);
                        contactInfo.setZipcode(zipcode);
                        contactInfo.setCountry(country);
                        contactInfo.setAddress(street);
                    }
                    addrCur.close();
                    // Both lists grow together, one entry per kept contact, which keeps positions
                    // aligned.
                    selIndexList.add(false);
                    contactList.add(contactInfo);
                }
            }
        }
        cur.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.contact, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_export) {
            Gson gson = new Gson();
            // The TypeToken gives Gson the generic list type, so the elements are serialized as
            // Contact.
            Type type = new TypeToken<ArrayList<Contact>>() {
            }.getType();
            // The selection is returned in the "contact_json" extra with RESULT_OK. Export is
            // disabled while nothing is selected, so this list is normally non-empty here.
            String json = gson.toJson(filteredContactList, type);
            Intent returnIntent = new Intent();
            returnIntent.putExtra("contact_json", json);
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
            Log.i("export", json);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Adapter over the list passed in; it also reads the activity's filteredContactList to mark
     * selected rows.
     */
    public class ListAdapter extends BaseAdapter {

        Context context;
        ArrayList<Contact> contactList;

        public ListAdapter(Context context, ArrayList<Contact> contactList) {
            this.context = context;
            this.contactList = contactList;
        }

        @Override
        public int getCount() {
            return contactList.size();
        }

        @Override
        public Object getItem(int position) {
            return contactList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        /**
         * Holds the row's child views; only name, phone and selImg are looked up.
         */
        class Holder {
            TextView id;
            TextView name;
            TextView email;
            TextView phone;
            TextView address;
            ImageView selImg;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View v = null;
            final Holder holder;

            // Both branches inflate a new row and look up a new holder, so every bind starts from
            // a freshly inflated layout.
            if (convertView == null) {
                v = LayoutInflater.from(context).inflate(R.layout.contact_list_item, null);

                holder = new Holder();

                holder.name = v.findViewById(R.id.name);
                holder.phone = v.findViewById(R.id.phone);
                holder.selImg = v.findViewById(R.id.selImg);
                v.setTag(holder);
            } else {
                v = LayoutInflater.from(context).inflate(R.layout.contact_list_item, null);
                holder = new Holder();

                holder.name = v.findViewById(R.id.name);
                holder.phone = v.findViewById(R.id.phone);
                holder.selImg = v.findViewById(R.id.selImg);

            }

            // The phone column prefers the home number and falls back to the mobile one. With
            // neither, the text is left as the layout supplies it.
            Contact data = contactList.get(position);
            if (data != null) {
                holder.name.setText(data.getContactFirstName() + " " + data.getContactLastName());
                if (data.getPhoneNumbers() != null && data.getPhoneNumbers().length() > 0) {
                    holder.phone.setText(data.getPhoneNumbers());
                } else if (data.getMobileNumbers() != null && data.getMobileNumbers().length() > 0) {
                    holder.phone.setText(data.getMobileNumbers());
                }
            }

            // Visibility is set on every bind so the check image matches the current selection.
            if (filteredContactList.contains(contactList.get(position)))
                holder.selImg.setVisibility(View.VISIBLE);
            else
                holder.selImg.setVisibility(View.GONE);

            return v;
        }
    }

    /**
     * AsyncTask that runs readContacts off the main thread and attaches the result afterwards.
     */
    class contactsLoader extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // Exceptions are logged and swallowed. Because the lists are recreated first, a
                // failure leaves whatever contacts were read before it.
                readContacts();
            } catch (Exception e) {
                Log.e("Error: ", String.valueOf(e.getMessage()));
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread, so the adapter is attached and the loader dismissed there.
            customAdapter = new ListAdapter(ContactAtivity.this, contactList);
            listView.setAdapter(customAdapter);
            progressDialog.dismiss();
        }

        @Override
        protected void onProgressUpdate(String... values) {
        }
    }
}
