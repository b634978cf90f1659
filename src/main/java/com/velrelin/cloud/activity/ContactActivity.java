/*
 * Manages contact backups kept as vCard files in a directory on an SMB share: it lists them,
 * creates a new one from the device's contacts, restores one into the contacts provider, and
 * deletes one. Each operation runs as a Runnable handed to MyMainActivity.FILE_LIST. Results
 * return through runOnUiThread or mHandler, which update views, show toasts and show dialogs. A
 * backup goes getContactInfos, then exportContacts, then loadContacts. A restore goes readContacts
 * (which calls getContactID and filterContact), then batchProcessContacts, which sends one
 * applyBatch to the provider. The infos field is the list the adapter renders; it is refilled in
 * place in updateListView, and every reload ends there.
 */
package com.velrelin.cloud.activity;

import a_vcard.android.syncml.pim.VDataBuilder;
import a_vcard.android.syncml.pim.VNode;
import a_vcard.android.syncml.pim.vcard.ContactStruct.ContactMethod;
import a_vcard.android.syncml.pim.vcard.ContactStruct.PhoneData;
import a_vcard.android.syncml.pim.vcard.CustomContactStruct;
import a_vcard.android.syncml.pim.vcard.CustomVCardParser;
import a_vcard.android.syncml.pim.vcard.VCardComposer;
import a_vcard.android.syncml.pim.vcard.VCardException;

import android.annotation.SuppressLint;
import android.app.AlertDialog.Builder;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mjs.library.adapter.CustomAdapter;
import com.mjs.library.adapter.ViewHolder;
import com.velrelin.cloud.R;
import com.velrelin.cloud.activity.lib.CustomActivity;
import com.velrelin.cloud.filter.SmbVcfFileFilter;
import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.util.StringUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

public class ContactActivity extends CustomActivity {

    /**
     * Log tag passed to every MyLog call in this class.
     */
    static final String TAG = "ContactActivity";

    /**
     * Charset used both for writing a backup in exportContacts and for decoding it in
     * readContacts, so a file written here reads back with the same characters.
     */
    private static final String ENCODING = "UTF-8";

    /**
     * Produces a 14-digit timestamp. exportContacts joins it to the contact count to build backup
     * names of the form <stamp>_<count>.vcf, which getContactFileInfo later splits apart again.
     */
    @SuppressLint("SimpleDateFormat")
    static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss");

    /**
     * The adapter holds this same list object, so updateListView clears and refills it instead of
     * assigning a new list.
     */
    private ArrayList<ContactFileInfo> infos = new ArrayList<ContactActivity.ContactFileInfo>();

    private PullToRefreshListView mListView;
    private CustomAdapter<ContactFileInfo> mAdapter;
    
    /**
     * Passed to listFiles in loadContacts to choose which entries of the backup directory are
     * listed.
     */
    private SmbVcfFileFilter fileFilter;
    
    private View emptyView;
    /**
     * Shown from initViews until the first listing reaches updateListView, which hides it.
     */
    private View progressView;
    
    protected void setContentView() {

        // Inflates the activity layout; the toolbar title is then set to the contacts label.
        setContentView(R.layout.activity_contact, true);

        setToolbarTitle(R.string.item_contacts);
    }

    @Override
    protected void initViews() {

        // The progress view starts visible so the screen shows loading until loadContacts has
        // finished its first pass.
        super.initViews();

        emptyView = findViewById(R.id.empty_view);
        
        progressView = findViewById(R.id.progress_view);
        progressView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void initData() {
        // Order matters: the adapter must be attached, and pull-to-refresh turned off by
        // initListView, before loadContacts starts the first background listing.
        super.initData();

        fileFilter = new SmbVcfFileFilter();
        
        mListView = (PullToRefreshListView) findViewById(R.id.listview);
        mListView.setOnRefreshListener(refreshListener);
        
        // Each row shows one backup file's modified time, plus restore and delete buttons bound to
        // that row's ContactFileInfo.
        mAdapter = new CustomAdapter<ContactFileInfo>(this, R.layout.contact_item, infos) {

            @Override
            public void convert(ViewHolder holder, final int position, final ContactFileInfo info) {

                // modifiedDate holds the SMB file's lastModified value in milliseconds, formatted
                // for display by StringUtils.
                holder.setText(R.id.backup_time, StringUtils.formatDateString(ContactActivity.this, info.modifiedDate));

                ((TextView) holder.getView(R.id.operation_restore)).setOnClickListener(new OnClickListener() {

                    public void onClick(View v) {
                        // Each rebind attaches a new listener that captures the row's current
                        // info, so a recycled row always acts on the file it now shows.
                        onRestoreContact(info);
                    }
                });

                ((TextView) holder.getView(R.id.operation_delete)).setOnClickListener(new OnClickListener() {

                    public void onClick(View v) {
                        onRemoveContact(info);
                    }
                });

            }
        };
        
        mListView.setAdapter(mAdapter);
        
        initListView();
        
        loadContacts();
    }

    private void showEmptyView(boolean show) {
        // Called with true from updateListView when the listing is empty, and with false from
        // initListView before loading.
        emptyView.setVisibility(show ? View.VISIBLE : View.GONE);
    }
    
   /**
    * Posts the dialog to mHandler, so restoreContacts can call this from its worker thread to
    * report the restored count.
    */
   private void showAlertMessage(final String message) {
        
        mHandler.post(new Runnable() {
            
            public void run() {
                
                Builder builder = new Builder(ContactActivity.this);
                builder.setMessage(message);
                
                builder.setPositiveButton(R.string.confirm_know, new DialogInterface.OnClickListener() {
                    
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                
                builder.create().show();
            }
        });
        
    }
    
    /**
     * Asks for confirmation first; only the positive button starts restoreContacts with the row's
     * SMB path.
     */
    private void onRestoreContact(final ContactFileInfo info) {
        
        Builder builder = new Builder(this);
        builder.setMessage(R.string.contact_restore_confirm);
        
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            
            public void onClick(DialogInterface dialog, int which) {
                
                dialog.dismiss();
                
                restoreContacts(info.filePath);
            }
        });
        
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        
        builder.create().show();
    }
    
    /**
     * Confirms, then passes the row's full SMB path to doRemoveContact; cancelling just closes the
     * dialog.
     */
    private void onRemoveContact(final ContactFileInfo info) {

        Builder builder = new Builder(this);

        builder.setMessage(R.string.operation_delete_confirm_message);
        
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                doRemoveContact(info.filePath);
            }
        });
        
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        
        builder.create().show();
    }
    
    /**
     * Deletes the backup on the worker, then calls loadContacts, which queues a further task to
     * relist the directory and refresh the list.
     */
    private void doRemoveContact(final String filepath) {
        
        showProgressDialog(R.string.operation_deleting);
        
        MyMainActivity.FILE_LIST.execute(new Runnable() {
            
            public void run() {
                
            	try {
            		 
            		// getSmbFile may return null here; the check below then skips the delete, and
            		// the list is still reloaded.
            		SmbFile smbFile = SmbBuilder.getSmbFile(filepath);
            		
                    if (smbFile != null && smbFile.exists()) {
                        smbFile.delete();
                    }
                    
                    loadContacts();
                    
            	} catch (Exception e) {
            		e.printStackTrace();
            		 // The delete-failed toast is shown from the worker thread, and
            		 // hideProgressDialog in finally runs whether the delete succeeded or failed.
            		 MyLog.e(TAG, e.getMessage());
            		showToast(R.string.delete_fail);
            	} finally {
            		hideProgressDialog();
            	}
            }
        });
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    /**
     * Takes a View so it can act as a click handler. Reads every device contact on the worker
     * thread; if none has a phone or email, it shows a toast and no file is written.
     */
    public void onBackup(View v) {
        
        showProgressDialog(R.string.contact_in_backup);
        
        MyMainActivity.FILE_LIST.execute(new Runnable() {
            
            public void run() {
                
                List<ContactInfo> infos = getContactInfos();
                
                if (infos.isEmpty()) {
                    showToast(R.string.contact_no_record);
                    hideProgressDialog();
                    
                } else {
                	
                	try {
                		// The backup directory is created on demand, so exportContacts can always
                		// write its new file into it.
                		SmbFile smbFile = SmbBuilder.getSmbFile(GlobalConsts.SmbPath.SMB_CONTACTS_PATH);
                		if (!smbFile.exists()) {
                			smbFile.mkdirs();
                		}
                		
                		// Any exception from the export reaches the catch below and shows the
                		// backup-failed toast; the list is reloaded only after a successful write.
                		exportContacts(infos);
                		
                		showToast(R.string.contact_backup_success);
                		
                		loadContacts();
                		
                	} catch (Exception e) {
                		e.printStackTrace();
                		showToast(R.string.contact_backup_fail);
                	} finally {
                		hideProgressDialog();
                	}
                }
            }
        });
    }
    
    /**
     * Composes one vCard per contact into a single newline-separated buffer, then writes the whole
     * buffer in one call to a new file. A contact whose vCard cannot be composed is skipped and
     * not counted. Example: with 3 contacts, one of which fails, the file is named <stamp>_2.vcf
     * and holds 2 cards.
     */
    private void exportContacts(List<ContactInfo> infos) throws Exception {
        
        SmbFileOutputStream smbOut = null;
        SmbFile smbFile = null;
        try {
            // The timestamp is taken before composing, so it records when the backup started.
            String time = TIME_FORMAT.format(new Date());
            
            VCardComposer composer = new VCardComposer();
            StringBuffer buffer = new StringBuffer();
            
            int count = 0;
                    
            for (ContactInfo info : infos) {
                
                CustomContactStruct struct = new CustomContactStruct();
                struct.name = info.name;
                
                for (PhoneInfo phone : info.phoneList) {
                    // Each phone keeps its provider TYPE code, which readContacts later passes
                    // back to addPhone.
                    struct.addPhone(phone.type, phone.number, phone.number, true);
                }
                
                for (EmailInfo email : info.emailList) {
                    // Email entries are added with kind 1, the same kind value readContacts checks
                    // for when it reads methods back as emails.
                    struct.addContactmethod(1, email.type, email.email, email.email, true);
                }
                
                try {
                    buffer.append(composer.createVCard(struct, 2));
                    buffer.append("\n");
                    // count rises only after createVCard returns, so it equals the number of cards
                    // actually in the buffer.
                    count++;
                    
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
            // The file name is appended directly to the configured contacts path.
            smbFile = SmbBuilder.getSmbFile(GlobalConsts.SmbPath.SMB_CONTACTS_PATH + time + "_" + count + ".vcf");
            smbOut = new SmbFileOutputStream(smbFile);
            
            smbOut.write(buffer.toString().getBytes(ENCODING));
            smbOut.flush();
            
        } catch (Exception e) {
            e.printStackTrace();
            
            // smbFile is still null if the failure happened before the file object was created; in
            // that case there is nothing to delete.
            if (smbFile != null) {
                try {
                    if (smbFile.exists()) {
                        smbFile.delete();
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
            
            // Rethrown so that onBackup shows its failure toast and skips the list reload.
            throw e;
            
        } finally {
            
            // The stream is closed in finally on both the success and failure paths, and a failed
            // close is only logged.
            if (smbOut != null) {
                try {
                    smbOut.close();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Walks every row of Contacts and collects its display name, phones and emails. Phones are
     * queried only when HAS_PHONE_NUMBER is positive, while emails are always queried. A contact
     * with neither is dropped. The id field of each result stays null, because this list is only
     * used for export.
     */
    private List<ContactInfo> getContactInfos() {
        
        List<ContactInfo> infos = new ArrayList<ContactInfo>();
        
        Cursor cursor = getContentResolver().query(Contacts.CONTENT_URI, null, null, null, null);
        if (cursor.moveToFirst()) {
            
            do {
                // The contact _ID is concatenated into the phone and email selections below to
                // restrict them to this contact's data rows.
                String contactId = cursor.getString(cursor.getColumnIndex(Contacts._ID));
                String name = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
                
                ContactInfo contactInfo = new ContactInfo(name);
                
                //若联系人有电话号码，查询该联系人下的所有电话号码
                int hasNumber = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                if (hasNumber > 0) {
                    
                    Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contactId, null, null);
                    
                    if (phones.moveToFirst()) {
                        do {
                            String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            int type = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                            contactInfo.addPhone(type, phoneNumber);
                            
                        } while (phones.moveToNext());
                    }
                    
                    // Each per-contact cursor is closed inside the loop, so open cursors do not
                    // pile up across many contacts.
                    phones.close();
                }
                
                Cursor emails = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=" + contactId, null, null);
                if (emails.moveToFirst()) {
                    
                    do {
                        String emailAddress = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                        int type = emails.getInt(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
                        contactInfo.addEmail(type, emailAddress);
                        
                    } while (emails.moveToNext());
                }
                
                emails.close();
                
                // Only contacts with at least one phone or email are added, which is what makes
                // the empty check in onBackup mean that nothing is worth saving.
                if (!contactInfo.isEmpty()) {
                    infos.add(contactInfo);
                }
                
            } while (cursor.moveToNext());
        }
        
        cursor.close();
        
        return infos;
    }
    
    /**
     * Runs the whole restore on the worker. A file with no vCards shows a toast; otherwise the
     * dialog reports how many contacts batchProcessContacts counted. Any parse or provider error
     * shows the restore-failed toast, and the progress dialog is hidden in every case.
     */
    private void restoreContacts(final String filepath) {
        
        showProgressDialog(R.string.contact_operation_restoring);
        
        MyMainActivity.FILE_LIST.execute(new Runnable() {
            
            public void run() {
                
                try {
                    ArrayList<ContactInfo> infos = readContacts(filepath);
                    
                    if(infos.size() > 0) {
                        int count = batchProcessContacts(infos);
                        
                        showAlertMessage(getString(R.string.contact_restore_count, count));
                        
                    } else {
                    	showToast(R.string.contact_file_no_record);
                    }
                    
                } catch (Exception e) {
                    e.printStackTrace();
                    showToast(R.string.contact_restore_fail);
                    
                } finally {
                    hideProgressDialog();
                }
            }
        });
    }
    
    /**
     * 批量恢复（添加/覆盖）联系人 
     * 
     * @throws Exception 
     */
    private int batchProcessContacts(List<ContactInfo> infos) throws Exception {
        
        // Builds every insert for the whole file into one operation list and sends it in a single
        // applyBatch. Example: new contact A with 1 phone gives 3 operations; existing B whose
        // data all already exists is skipped; existing C with one new email gives 1 operation.
        // That is 4 operations, and the method returns 2.
        MyLog.i(TAG, "batchAddContacts >>>>> ");
        
        String accountType = null;
        String accountName = null;
        
        int count = 0;
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        
        for (ContactInfo cinfo : infos) {
            // readContacts sets id to "0" when no device contact has the same display name, so
            // this branch creates a new contact, even one with no phones or emails.
            if (cinfo.id.equals("0")) {
                // 创建 raw_contact, 类似 insert into raw_contact
                int rawContactInsertIndex = operations.size();
                operations.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                        // account type
                        .withValue(RawContacts.ACCOUNT_TYPE, accountType)
                        // account name
                        .withValue(RawContacts.ACCOUNT_NAME, accountName)
                        .withYieldAllowed(true).build());
                
                // 插入名字
                operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(StructuredName.DISPLAY_NAME, cinfo.name)
                        .withYieldAllowed(true).build());
                
                // 插入电话
                for (PhoneInfo phone : cinfo.phoneList) {
                    operations
                            .add(ContentProviderOperation
                                    .newInsert(ContactsContract.Data.CONTENT_URI)
                                    // ref raw contact insert operation
                                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                                    // insert phone number
                                    .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                                    .withValue(Phone.NUMBER, phone.number).withValue(Phone.TYPE, phone.type)
                                    .withYieldAllowed(true).build());
                }
                
                // 插入邮箱
                for (EmailInfo email : cinfo.emailList) {
                    operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            // ref raw contact insert operation
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                            // insert email
                            .withValue(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                            .withValue(Email.DATA, email.email).withValue(Email.TYPE, email.type)
                            .withYieldAllowed(true).build());
                }
                
                count++;
                
            } else if (!cinfo.isEmpty()) {
                // Existing contacts get only the phones and emails that filterContact left. They
                // are attached to the first raw contact found, and the name is not rewritten.
                String rawContactId = getRawContactID(getContentResolver(), cinfo.id);
                // 插入电话
                for (PhoneInfo phone : cinfo.phoneList) {
                    operations
                            .add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                                    // insert phone number
                                    .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                                    .withValue(Phone.NUMBER, phone.number).withValue(Phone.TYPE, phone.type)
                                    .withYieldAllowed(true).build());
                }
                
                // 插入邮箱
                for (EmailInfo email : cinfo.emailList) {
                    operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                            // insert email
                            .withValue(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                            .withValue(Email.DATA, email.email).withValue(Email.TYPE, email.type)
                            .withYieldAllowed(true).build());
                }
                
                count++;
            }
        }
        
        // A file holding only existing contacts with nothing new produces an empty list, and no
        // batch is sent. An exception from applyBatch propagates to restoreContacts.
        if (operations != null && operations.size() > 0) {
            getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
        }
        
        return count;
    }

    /**
     * Reads the whole file into a string and parses it into VNodes. Each node becomes a
     * ContactInfo with its phones and its kind-1 methods as emails. Each entry is then matched to
     * a device contact by display name and, when matched, trimmed by filterContact. A file that
     * does not parse raises VCardException.
     */
    private ArrayList<ContactInfo> readContacts(String filepath) throws Exception {
        
        CustomVCardParser parser = new CustomVCardParser();
        VDataBuilder builder = new VDataBuilder();
        
        SmbFile smbFile = SmbBuilder.getSmbFile(filepath);
        
        // Opened before the try, so a failure while opening propagates with nothing left to close;
        // once open, the finally below always closes the reader.
        BufferedReader bufReader = new BufferedReader(new InputStreamReader(new SmbFileInputStream(smbFile), ENCODING));
        
        StringBuffer buffer = new StringBuffer();
        
        String line = null;
        
        try {
            while ((line = bufReader.readLine()) != null) {
                buffer.append(line);
                // readLine removes line endings, so each line is rejoined with a newline before
                // the combined text goes to the parser.
                buffer.append("\n");
            }
        } finally {
            bufReader.close();
        }
        
        if (parser.parse(buffer.toString(), ENCODING, builder)) {
            
            ArrayList<ContactInfo> infos = new ArrayList<ContactInfo>();
            List<VNode> vNodes = builder.vNodeList;
            
            //获取一个ContentResolver  
            ContentResolver contentResolver = getContentResolver();
            int VCARD_TYPE = 1;
            
            for (VNode vNode : vNodes) {
                CustomContactStruct cs = CustomContactStruct.constructContactFromVNode(vNode, VCARD_TYPE);
                ContactInfo cInfo = new ContactInfo(cs.name);
                
                List<PhoneData> phoneDatas = cs.phoneList;
                // A card with no TEL or no email entries can leave these lists null, so each is
                // checked before it is iterated.
                if (phoneDatas != null) {
                    
                    for (PhoneData data : phoneDatas) {
                        cInfo.addPhone(data.type, data.data);
                    }
                }
                
                List<ContactMethod> contactMethods = cs.contactmethodList;
                if (contactMethods != null) {
                    
                    for (ContactMethod method : contactMethods) {
                        // kind 1: email
                        if (1 == method.kind) {
                            cInfo.addEmail(method.type, method.data);
                        }
                    }
                }
                
                //先从通讯录中查找是否已经存在当前联系人
                cInfo.id = getContactID(contentResolver, cInfo.name);
                // Any id other than "0" is the _ID of the matched device contact, used both here
                // and later in batchProcessContacts.
                if (!cInfo.id.equals("0")) {
                    // 如果联系人存在，则过滤掉已经存在的电话和邮箱
                    filterContact(cInfo, cInfo.id);
                }
                
                // Entries left with no phones or emails are still added here; batchProcessContacts
                // skips them only when the contact already exists.
                infos.add(cInfo);
            }
            
            return infos;
        }
        
        throw new VCardException("Could not parse vCard file: " + filepath);
    }
    
    /**
     * Loads the contact's current phones and emails, then removes from cinfo every entry equal to
     * one of them. Equality needs the exact same string and the same type code, so "5551234" and
     * "555-1234" both survive. If a query throws, the exception is swallowed and only what was
     * gathered before it is used for filtering.
     */
    private void filterContact(ContactInfo cinfo, String id) {
        
        ContentResolver contentResolver = getContentResolver();
        
        MyLog.d(TAG, "find id: " + id);
        
        ArrayList<PhoneInfo> phones = new ArrayList<PhoneInfo>();
        ArrayList<EmailInfo> emails = new ArrayList<EmailInfo>();
        
        try {
            //根据id查询联系人的号码  
            Cursor phoneCursor = contentResolver.query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] { Phone.NUMBER, Phone.TYPE },
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + "'" + id + "'", null, null);
            
            // A fresh cursor sits before its first row, so moveToNext alone visits every row, and
            // an empty cursor skips the loop.
            while (phoneCursor.moveToNext()) {
                int type = phoneCursor.getInt(phoneCursor.getColumnIndex(Phone.TYPE));
                String phone = phoneCursor.getString(phoneCursor.getColumnIndex(Phone.NUMBER));
                PhoneInfo pInfo = new PhoneInfo(type, phone);
                phones.add(pInfo);
            }
            
            phoneCursor.close();
            
            Cursor emailCursor = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    new String[] { Email.DATA, Email.TYPE }, ContactsContract.CommonDataKinds.Email.CONTACT_ID + "="
                            + "'" + id + "'", null, null);
            
            while (emailCursor.moveToNext()) {
                int type = emailCursor.getInt(emailCursor.getColumnIndex(Email.TYPE));
                String email = emailCursor.getString(emailCursor.getColumnIndex(Email.DATA));
                EmailInfo eInfo = new EmailInfo(type, email);
                emails.add(eInfo);
            }
            
            emailCursor.close();
        } catch (Exception e) {

        }
        
        if (!phones.isEmpty()) {
            // 删除已经存在的联系人电话
            cinfo.phoneList.removeAll(phones);
        }
        
        if (!emails.isEmpty()) {
            // 删除已经存在的联系人邮箱
            cinfo.emailList.removeAll(emails);
        }
        
        // Marks the entry as one matched to an existing contact.
        cinfo.isUpdate = true;
    }
    
    /**
     * Finds a contact whose DISPLAY_NAME equals the name exactly and returns the _ID of the first
     * row; it returns "0" when nothing matches. A null name is bound as the string "null" by
     * String.valueOf.
     */
    private String getContactID(ContentResolver contentResolver, String name) {

        String contactId = "0";
        Cursor cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, new String[] { ContactsContract.Contacts._ID }, ContactsContract.Contacts.DISPLAY_NAME + "=?",
                new String[] { String.valueOf(name) }, null);
        
        if (cursor.moveToNext()) {
            contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
        }
        
        cursor.close();
        
        return contactId;
    }

    /**
     * Returns the _ID of the first raw contact belonging to the contact with this id, or the
     * given id when none is found.
     */
    private String getRawContactID(ContentResolver contentResolver, String contactId) {

        String rawContactId = contactId;
        // The contact id is bound as a selection argument, not concatenated into the selection.
        Cursor cursor = contentResolver.query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID }, RawContacts.CONTACT_ID + "=?",
                new String[] { contactId }, null);

        if (cursor.moveToNext()) {
            rawContactId = cursor.getString(cursor.getColumnIndex(RawContacts._ID));
        }

        cursor.close();

        return rawContactId;
    }
    
    /**
     * Lists the backup directory on the worker through fileFilter and builds one ContactFileInfo
     * per file. Files whose SMB attributes cannot be read are skipped. updateListView runs in
     * finally, so even after an error the progress view is hidden and the list shows whatever was
     * gathered, which may be nothing.
     */
    private void loadContacts() {
        
        MyMainActivity.FILE_LIST.execute(new Runnable() {
            
            public void run() {
                
                ArrayList<ContactFileInfo> infos = new ArrayList<ContactActivity.ContactFileInfo>();
                
                try {
                    
                    SmbFile smbFile = SmbBuilder.getSmbFile(GlobalConsts.SmbPath.SMB_CONTACTS_PATH);
                    
                    // A missing path, or one that is not a directory, leaves the list empty, and
                    // the empty view then appears.
                    if (smbFile.exists() && smbFile.isDirectory()) {
                        SmbFile[] files = smbFile.listFiles(fileFilter);
                        
                        int length = files.length;
                        
                        if (length > 0) {
                            
                            for (int i = 0; i < length; i++) {
                                SmbFile file = files[i];
                                
                                ContactFileInfo info = getContactFileInfo(file);
                                if (info != null) {
                                    infos.add(info);
                                }
                            }
                        }
                    }
                    
                } catch (Exception e) {
                    e.printStackTrace();
                    
                } finally {
                    updateListView(infos);

                }
            }
        });
    }
    
    /**
     * Fills in the path and modified time, then parses a name like X_12.vcf into fileName X and
     * numberCount 12. A name without "_" gives indexOf -1; substring then throws and the fallback
     * sets 0 and "". If reading the SMB attributes fails, null is returned.
     */
    private ContactFileInfo getContactFileInfo(SmbFile file) {
        
        ContactFileInfo info = new ContactFileInfo();
        try {

        	String filename = file.getName();
        	
        	info.filePath = file.getPath();
            info.modifiedDate = file.lastModified();
            
            // parse filename
            try {
            	int findex = filename.indexOf("_");
            	int findex2 = filename.indexOf(".vcf");
            	
            	info.fileName = filename.substring(0, findex);
            	// The count is the text between the first "_" and ".vcf", so a non-numeric value
            	// falls into the catch just like a missing separator.
            	info.numberCount = Integer.valueOf(filename.substring(findex + 1, findex2));
            } catch (Exception e) {
            	info.numberCount = 0;
            	info.fileName = "";
            }
            
        } catch (Exception e) {
            info = null;
            MyLog.e(TAG, e.toString());
        }
        
        return info;
    }
    
    private void updateListView(final ArrayList<ContactFileInfo> list) {
    	
        // Runs on the UI thread because it changes the list the adapter is showing and also
        // changes view visibility.
        runOnUiThread(new Runnable() {
            public void run() {

            	try {

            		progressView.setVisibility(View.GONE);
            		
            		infos.clear();
            		infos.addAll(list);
            		
            		showEmptyView(list.size() == 0);
            	
            		// The adapter is notified in sortCurrentList, after sorting, and not directly
            		// after the refill here.
            		sortCurrentList();
            		
            	} catch (Exception e) {
            		e.printStackTrace();
            	}
            }
        });
    }
    
    /**
     * Pull-to-refresh stays off until the first load finishes; sortCurrentList turns it back on,
     * which keeps a pull from starting a second load over the first one.
     */
    private void initListView() {
    	
    	mHandler.post(new Runnable() {
    		
    		public void run() {
    			
    			showEmptyView(false);
    			
     			mListView.setPullToRefreshEnabled(false);
    		}
    	});
    	
    }
    
    /**
     * Sorts newest first and notifies the adapter. It also re-enables pull and ends any running
     * refresh animation, so it also finishes a pull started by refreshListener.
     */
    private void sortCurrentList() {
        
        mHandler.post(new Runnable() {
            
            public void run() {
                
                Collections.sort(infos);
                
                mAdapter.notifyDataSetChanged();
                
				mListView.setPullToRefreshEnabled(true);
		        mListView.onRefreshComplete();
            }
        });
        
    }
    
    public void onBack(View v) {
        // Takes a View so it can act as a click handler, and closes the activity.
        finish();
    }
    
    /**
     * A pull starts the same background relisting that backup and delete use.
     */
    private OnRefreshListener<ListView> refreshListener = new OnRefreshListener<ListView>() {
        
        public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            
            MyLog.v(TAG, ">>>>>>>>>> PullToRefresh ..........");
            
            loadContacts();
        }

    };
    
    /**
     * Describes one backup file in the list, ordered by its modified time.
     */
    class ContactFileInfo implements Comparable<ContactFileInfo> {
        
        /**
         * Number of contacts written into the backup, taken from its file name; it is 0 when the
         * name cannot be parsed.
         */
        public int numberCount;
        
        public String filePath;   //文件全路径
        
        public String fileName;   //联系人文件名
        
        /**
         * SMB lastModified value in milliseconds; it is used both for display and for sorting.
         */
        public long modifiedDate;
        
        public int compareTo(ContactFileInfo another) {
            
            // Compares the other object's date against this one's, which reverses the order: dates
            // 200 and 100 sort as 200 first.
            return Long.valueOf(another.modifiedDate).compareTo(modifiedDate);
        }
    }
    
    /**
     * A contact's name together with its phones and emails, used both by export and by restore.
     */
    class ContactInfo {
        
        /**
         * Stays null for contacts read from the device; readContacts sets it to the matched
         * contact _ID, or to "0" when there is no match.
         */
        public String id = null;
        
        public String name;
        
        public ArrayList<PhoneInfo> phoneList = new ArrayList<ContactActivity.PhoneInfo>();
        
        public ArrayList<EmailInfo> emailList = new ArrayList<ContactActivity.EmailInfo>();
        
        /**
         * Set only in filterContact, for entries matched to an existing contact.
         */
        public boolean isUpdate;        //是否更新原有通讯录联系人
        
        public ContactInfo(String name) {
            this.name = name;
        }
        
        public void addPhone(int type, String number) {
            phoneList.add(new PhoneInfo(type, number));
        }
        
        public void addEmail(int type, String email) {
            emailList.add(new EmailInfo(type, email));
        }
        
        /**
         * True when there is neither a phone nor an email; the name alone does not count.
         */
        public boolean isEmpty() {
            return phoneList.isEmpty() && emailList.isEmpty();
        }
    }
    
    /**
     * One phone number with its provider TYPE code.
     */
    class PhoneInfo {
        
        public int type;
        
        public String number;
        
        public PhoneInfo(int type, String number) {
            this.type = type;
            this.number = number;
        }
        
        @Override
        public boolean equals(Object o) {
            // Two phones are equal when both the number string and the type match, and
            // filterContact's removeAll relies on this.
            if (o instanceof PhoneInfo) {
                PhoneInfo ps = (PhoneInfo) o;
                return this.number.equals(ps.number) && this.type == ps.type;
            }
            
            // Any other kind of object falls back to identity comparison.
            return super.equals(o);
        }
    }
    
    /**
     * One email address with its provider TYPE code.
     */
    class EmailInfo {
        
        public int type;

        public String email;
        
        public EmailInfo(int type, String email) {
            this.type = type;
            this.email = email;
        }
        
        @Override
        public boolean equals(Object o) {
            // Two emails are equal when both the address string and the type match exactly; the
            // comparison is case-sensitive.
            if (o instanceof EmailInfo) {
                EmailInfo ps = (EmailInfo) o;
                return this.email.equals(ps.email) && this.type == ps.type;
            }
            
            return super.equals(o);
        }
    }
}
