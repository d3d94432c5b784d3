/*
 * Reads the device's contacts through thirteen cursor loaders and returns them to the caller as a
 * JSON file. Loader 1 lists raw contacts not marked deleted, loader 2 lists groups, and loaders 3
 * to 13 each fetch Data rows of one mimetype. onLoadFinished parks each delivered cursor in its
 * own field and calls loadUnprocessedData. That method consumes the ready cursors in dependency
 * order: raw contacts and groups first, then the data rows that attach to contacts through
 * raw_contact_id, and group membership only once groups are known. When all thirteen loaded flags
 * are set, returnContactsResult keeps the contacts that have an address, writes them to
 * contacts.json and finishes with the file name and the caller's callback extras.
 */
package com.garvivan.android;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.support.OptionalJsonArray;
import app.support.PtTools;
import support.R;

public class PtContactsActivity extends AppCompatActivity
  implements LoaderManager.LoaderCallbacks<Cursor>
{
  private static final Logger logger = LoggerFactory.getLogger("PtContactsActivity");
  
  /**
   * While this is true, returnContactsResult keeps only contacts whose addresses list is non-empty
   * after loadPostalAddresses has dropped incomplete addresses.
   */
  private static final Boolean skipContactsWithoutAddress = true;
  /**
   * Event start dates must begin with this year-month-day pattern. Anything that does not parse,
   * including a null column, makes loadEvents store a null date.
   */
  private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
  
  /**
   * A single bar is shared by every load method. Each one resets it to zero and sets the maximum
   * to its own cursor's row count, so the bar shows progress through the current cursor only.
   */
  ProgressBar progressBar;
  
  /**
   * Each cursor field holds the latest delivery from one loader id until loadUnprocessedData
   * consumes it and sets the field back to null.
   */
  private Cursor notDeletedContactsCursor;
  
  private Cursor groupsCursor;
  
  private Cursor nameCursor;
  
  private Cursor emailCursor;
  
  private Cursor postalCursor;
  private Cursor membershipCursor;
  private Cursor notesCursor;
  private Cursor organizationCursor;
  private Cursor websiteCursor;
  private Cursor phoneCursor;
  private Cursor imCursor;
  private Cursor eventCursor;
  private Cursor nicknameCursor;
  
  /**
   * Keyed by the raw contact _id from loader 1. Every data loader looks rows up here by
   * raw_contact_id, and rows with no match are logged and skipped.
   */
  private Map<Integer, ContactEntry> contactsById;
  
  /**
   * Keyed by group _id from loader 2, and matched against the data1 column of group-membership
   * rows.
   */
  private Map<Integer, GroupEntry> groupsById;
  
  /**
   * Read from the launching intent in onCreate and copied unchanged into the result intent; either
   * may be null if the extra was absent.
   */
  private String javascriptCallback;
  private String callUrl;
  /**
   * Each flag turns true once its cursor has been processed and is never reset. This stops a later
   * delivery for the same id from adding duplicate rows, and returnContactsResult runs only after
   * all thirteen are true.
   */
  private Boolean contactsLoaded = false;
  private Boolean groupsLoaded = false;
  private Boolean nameLoaded = false;
  private Boolean emailLoaded = false;
  private Boolean postalLoaded = false;
  private Boolean membershipLoaded = false;
  private Boolean notesLoaded = false;
  private Boolean organizationLoaded = false;
  private Boolean websiteLoaded = false;
  private Boolean phoneLoaded = false;
  private Boolean imLoaded = false;
  private Boolean eventLoaded = false;
  private Boolean nicknameLoaded = false;

  /**
   * Wall-clock milliseconds of the last progress redraw, used by updateProgress to throttle
   * updates.
   */
  private long lastProgressTime = 0L;
  
  /**
   * Holds the VCard being built for one raw contact, together with the number of its memberships
   * in groups whose group_visible flag is set.
   */
  private static class ContactEntry
  {
    final ContactJson.VCard data = new ContactJson.VCard();
    int visibleGroupCount = 0;
  }

  /**
   * Title and visibility of one contact group, filled by loadGroups and read by
   * loadGroupMembership.
   */
  private static class GroupEntry
  {
    String title;
    Boolean visible;
  }
  
  /**
   * Appends one typed email value per row to the matching contact. Its tags are the localized type
   * label, plus the work tag for work addresses.
   */
  private void loadEmails(Cursor data) { logger.debug("LoadCursorEmail: count: " + data.getCount());
    if (data.getCount() > 0) {
      // Work addresses get the extra tag "ptWork" after the localized label.
      List<Integer> ptWorkTypes = Collections.singletonList(ContactsContract.CommonDataKinds.Email.TYPE_WORK);
      // Forcing the reset bypasses the 50 ms throttle, so the bar starts at zero for this cursor
      // even if it was redrawn moments ago.
      updateProgress(0, true);
      progressBar.setMax(data.getCount());
      while (data.moveToNext()) {
        updateProgress(data.getPosition(), false);
        // raw_contact_id is the link to the _id rows loaded by loadNotDeletedContacts.
        Integer id = data.getInt(data.getColumnIndexOrThrow("raw_contact_id"));
        ContactEntry contact = contactsById.get(id);
        if (contact == null) {
          logger.warn("Contact with raw_contact_id not found in internal list: " + id);
        }
        
        else {
          ContactJson.TypedValue item = new ContactJson.TypedValue();
          int type = data.getInt(data.getColumnIndexOrThrow("data2"));
          // getTypeLabel turns the numeric type in data2 into a localized label. For a custom type
          // it uses the caller-supplied label in data3.
          item.type.put(ContactsContract.CommonDataKinds.Email.getTypeLabel(getResources(), type, data.getString(data.getColumnIndexOrThrow("data3"))).toString());
          if (ptWorkTypes.contains(type))
            item.type.put("ptWork");
          item.value = data.getString(data.getColumnIndexOrThrow("data1"));
          contact.data.emails.add(item);
        }
      } }
    // Rewinding to before the first row leaves the loader-owned cursor ready for a fresh pass with
    // moveToNext if it is handed over again.
    data.moveToPosition(-1);
  }
  
  /**
   * Sets the birthday or the anniversary date on each matching contact. If a contact has several
   * rows of the same type, the last row in cursor order wins.
   */
  private void loadEvents(Cursor data) {
    logger.debug("LoadCursorEvent: count: " + data.getCount());
    if (data.getCount() > 0) {
      updateProgress(0, true);
      progressBar.setMax(data.getCount());
      while (data.moveToNext()) {
        updateProgress(data.getPosition(), false);
        Integer id = data.getInt(data.getColumnIndexOrThrow("raw_contact_id"));
        ContactEntry contact = contactsById.get(id);
        if (contact == null) {
          logger.warn("Contact with raw_contact_id not found in internal list: " + id);
        }
        
        else {
          int type = data.getInt(data.getColumnIndexOrThrow("data2"));
          String sDate = data.getString(data.getColumnIndexOrThrow("data1"));
          // The date stays null when parsing fails, so a bad row still overwrites any date set by
          // an earlier row. For example, "1990-04-07" parses, while an empty string leaves null.
          Date date = null;
          try {
            date = dateFormat.parse(sDate);
          } catch (Exception e) {
            logger.error("Could not parse START_DATE: " + e.getMessage());
          }
          
          // Only birthdays and anniversaries are queried by loader 12, so other types reach the
          // default branch only if that query changes.
          switch (type) {
          case ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY: 
            contact.data.birthday = date;
            break;
          case ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY: 
            // Anniversary dates are stored in the VCard's lastModified field.
            contact.data.lastModified = date;
            break;
          default: 
            logger.warn("Unexpected Event.Type: " + type);
          }
        }
      }
    }
    data.moveToPosition(-1);
  }
  
  private void loadGroupMembership(Cursor data) { logger.debug("LoadCursorGroupMembership: count: " + data.getCount());
    // An empty cursor leaves the bar untouched but is still rewound and counted as loaded.
    if (data.getCount() > 0) {
      updateProgress(0, true);
      progressBar.setMax(data.getCount());
      while (data.moveToNext()) {
        updateProgress(data.getPosition(), false);
        Integer id = data.getInt(data.getColumnIndexOrThrow("raw_contact_id"));
        ContactEntry contact = contactsById.get(id);
        if (contact == null) {
          logger.warn("Contact with raw_contact_id not found in internal list: " + id);
        }
        
        else {
          // For membership rows, data1 holds the _id of a row from the groups query.
          Integer groupId = data.getInt(data.getColumnIndexOrThrow("data1"));
          GroupEntry group = groupsById.get(groupId);
          if (group == null) {
            logger.warn("Group with id not found in internal list: " + groupId);
          } else {
            // visible is always set by loadGroups, so unboxing it here cannot meet a null.
            // Membership is only processed after groupsLoaded is true.
            if (group.visible) {
              contact.visibleGroupCount += 1;
            }
            // The group title is added whether or not the group is visible. Because membership
            // loads after the raw contacts, these titles follow the account name in categories.
            contact.data.categories.put(group.title);
          }
        }
      }
    }
    data.moveToPosition(-1);
  }
  
  /**
   * Builds groupsById from the non-deleted groups. If an _id is repeated, the later row replaces
   * the earlier entry.
   */
  private void loadGroups(Cursor data) { logger.debug("LoadCursorGroups: count: " + data.getCount());
    if (data.getCount() > 0) {
      updateProgress(0, true);
      progressBar.setMax(data.getCount());
      while (data.moveToNext()) {
        updateProgress(data.getPosition(), false);
        Integer id = data.getInt(data.getColumnIndexOrThrow("_id"));
        GroupEntry group = new GroupEntry();
        groupsById.put(id, group);
        group.title = data.getString(data.getColumnIndexOrThrow("title"));
        // Only a group_visible value of exactly 1 counts as visible; any other value gives false.
        group.visible = data.getInt(data.getColumnIndexOrThrow("group_visible")) == 1;
      }
    }
    data.moveToPosition(-1);
  }
  
  /**
   * Appends one messaging value per IM row. Its tags come in this order: the localized type label,
   * the work tag for work accounts, then the protocol label when it is non-empty.
   */
  private void loadIms(Cursor data) { logger.debug("LoadCursorIm: count: " + data.getCount());
    if (data.getCount() > 0) {
      List<Integer> ptWorkTypes = Collections.singletonList(ContactsContract.CommonDataKinds.Im.TYPE_WORK);
      updateProgress(0, true);
      progressBar.setMax(data.getCount());
      while (data.moveToNext()) {
        updateProgress(data.getPosition(), false);
        Integer id = data.getInt(data.getColumnIndexOrThrow("raw_contact_id"));
        ContactEntry entry = contactsById.get(id);
        if (entry == null) {
          logger.warn("Contact with raw_contact_id not found in internal list: " + id);
        } else {
          ContactJson.TypedValue item = new ContactJson.TypedValue();
          
          int type = data.getInt(data.getColumnIndexOrThrow("data2"));
          item.type.put(ContactsContract.CommonDataKinds.Im.getTypeLabel(getResources(), type, 
            
            data.getString(data.getColumnIndexOrThrow("data3"))).toString());
          if (ptWorkTypes.contains(type)) {
            item.type.put("ptWork");
          }
          
          // data5 is the numeric protocol and data6 the custom protocol name. getProtocolLabel
          // uses data6 when the protocol is the custom one.
          int protocol = data.getInt(data.getColumnIndexOrThrow("data5"));
          String custom = data.getString(data.getColumnIndexOrThrow("data6"));
          String protocolStr = ContactsContract.CommonDataKinds.Im.getProtocolLabel(getResources(), protocol, custom).toString();
          if ((protocolStr != null) && (!protocolStr.isEmpty())) {
            item.type.put(protocolStr);
          }
          
          item.value = data.getString(data.getColumnIndexOrThrow("data1"));
          
          entry.data.messaging.add(item);
        } }
    }
    data.moveToPosition(-1);
  }
  
  /**
   * Nickname rows add their data1 text to the contact's sounds array, one entry per row.
   */
  private void loadNicknames(Cursor data) { logger.debug("LoadCursorNickname: count: " + data.getCount());
    if (data.getCount() > 0) {
      updateProgress(0, true);
      progressBar.setMax(data.getCount());
      while (data.moveToNext()) {
        updateProgress(data.getPosition(), false);
        Integer id = data.getInt(data.getColumnIndexOrThrow("raw_contact_id"));
        ContactEntry contact = contactsById.get(id);
        if (contact == null) {
          logger.warn("Contact with raw_contact_id not found in internal list: " + id);
        } else {
          contact.data.sounds.put(data.getString(data.getColumnIndexOrThrow("data1")));
        }
      }
    }
    data.moveToPosition(-1);
  }
  
  /**
   * Creates one ContactEntry per non-deleted raw contact and must run before any data loader,
   * because it is the only place entries are created. If the same _id is repeated, put replaces
   * the earlier entry.
   */
  private void loadNotDeletedContacts(Cursor data) { logger.debug("LoadCursorNotDeletedContacts: count: " + data.getCount());
    if (data.getCount() > 0) {
      updateProgress(0, true);
      progressBar.setMax(data.getCount());
      while (data.moveToNext()) {
        updateProgress(data.getPosition(), false);
        Integer id = data.getInt(data.getColumnIndexOrThrow("_id"));
        ContactEntry contact = new ContactEntry();
        contactsById.put(id, contact);
        // The display name is the raw contact id as text, so the id 42 gives "42". Every contact
        // is also flagged as a favorite.
        contact.data.displayName = id.toString();
        contact.data.favorite = true;
        
        String account_name = data.getString(data.getColumnIndexOrThrow("account_name"));
        // The account name is the first category of every contact, because group titles are added
        // only after this method has run.
        contact.data.categories.put(account_name);
      }
    }
    data.moveToPosition(-1);
  }
  
  /**
   * Each note row is added as a separate entry in the contact's note array, so a contact with two
   * notes gets two entries.
   */
  private void loadNotes(Cursor data) {
    logger.debug("LoadCursorNotes: count: " + data.getCount());
    if (data.getCount() > 0) {
      updateProgress(0, true);
      progressBar.setMax(data.getCount());
      while (data.moveToNext()) {
        updateProgress(data.getPosition(), false);
        Integer id = data.getInt(data.getColumnIndexOrThrow("raw_contact_id"));
        ContactEntry contact = contactsById.get(id);
        if (contact == null) {
          logger.warn("Contact with raw_contact_id not found in internal list: " + id);
        } else {
          contact.data.note.put(data.getString(data.getColumnIndexOrThrow("data1")));
        }
      }
    }
    data.moveToPosition(-1);
  }
  
  /**
   * Flattens each organization row into a single semicolon-separated string and also records data4
   * in roles. For example, company "Mill", type label "Work" and data4 "Engineer", with the other
   * columns empty, give "Mill;TYPE=Work;Engineer" and roles ["Engineer"].
   */
  private void loadOrganizations(Cursor data) { logger.debug("LoadCursorOrganization: count: " + data.getCount());
    if (data.getCount() > 0) {
      updateProgress(0, true);
      progressBar.setMax(data.getCount());
      while (data.moveToNext()) {
        updateProgress(data.getPosition(), false);
        Integer id = data.getInt(data.getColumnIndexOrThrow("raw_contact_id"));
        ContactEntry contact = contactsById.get(id);
        if (contact == null) {
          logger.warn("Contact with raw_contact_id not found in internal list: " + id);
        }
        else {
          String org = data.getString(data.getColumnIndexOrThrow("data1"));
          // A missing company still yields a string, so the row starts with an empty field
          // followed by the other parts.
          if (org == null) org = "";
          int orgType = data.getInt(data.getColumnIndexOrThrow("data2"));
          String orgTypeName = ContactsContract.CommonDataKinds.Organization.getTypeLabel(getResources(), orgType, 
            data.getString(data.getColumnIndexOrThrow("data3"))).toString();
          if ((orgTypeName != null) && (!orgTypeName.isEmpty())) {
            org = org.concat(";TYPE=" + orgTypeName);
          }
          // The optional parts are appended in the fixed order data5, data9, data6, data4. A part
          // that is null or empty is left out entirely, without an empty placeholder between
          // semicolons.
          String str = data.getString(data.getColumnIndexOrThrow("data5"));
          if ((str != null) && (!str.isEmpty())) {
            org = org.concat(";" + str);
          }
          str = data.getString(data.getColumnIndexOrThrow("data9"));
          if ((str != null) && (!str.isEmpty())) {
            org = org.concat(";" + str);
          }
          str = data.getString(data.getColumnIndexOrThrow("data6"));
          if ((str != null) && (!str.isEmpty())) {
            org = org.concat(";" + str);
          }
          str = data.getString(data.getColumnIndexOrThrow("data4"));
          if ((str != null) && (!str.isEmpty())) {
            org = org.concat(";" + str);
            contact.data.roles.put(str);
          }
          
          contact.data.organization.put(org);
        }
      }
    }
    data.moveToPosition(-1);
  }
  
  /**
   * Appends one Telephone per phone row. It is tagged with the localized type label, plus the work
   * tag for company-main, work and work-mobile numbers.
   */
  private void loadPhones(Cursor data) { logger.debug("LoadCursorPhone: count: " + data.getCount());
    if (data.getCount() > 0) {
      // Work phones are additionally tagged "ptWork".
      List<Integer> ptWorkTypes = Arrays.asList(ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN, ContactsContract.CommonDataKinds.Phone.TYPE_WORK, ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE);
      updateProgress(0, true);
      progressBar.setMax(data.getCount());
      while (data.moveToNext()) {
        updateProgress(data.getPosition(), false);
        Integer id = data.getInt(data.getColumnIndexOrThrow("raw_contact_id"));
        ContactEntry contact = contactsById.get(id);
        if (contact == null) {
          logger.warn("Contact with raw_contact_id not found in internal list: " + id);
        }
        
        else {
          ContactJson.Telephone phone = new ContactJson.Telephone();
          int type = data.getInt(data.getColumnIndexOrThrow("data2"));
          phone.type.put(ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(), type, 
            data.getString(data.getColumnIndexOrThrow("data3"))).toString());
          if (ptWorkTypes.contains(type)) {
            phone.type.put("ptWork");
          }
          phone.value = data.getString(data.getColumnIndexOrThrow("data1"));
          
          // The carrier is set to null on every phone built here.
          phone.carrier = null;
          
          contact.data.phones.add(phone);
        }
      }
    }
    data.moveToPosition(-1);
  }
  
  /**
   * Copies the structured name columns of each name row into the contact's name arrays through
   * PtTools.addIfNotNull. The nicknames array filled from data1 is what returnContactsResult logs
   * for each contact it adds.
   */
  private void loadStructuredNames(Cursor data) { logger.debug("LoadCursorStructuredName: count: " + data.getCount());
    if (data.getCount() > 0) {
      updateProgress(0, true);
      progressBar.setMax(data.getCount());
      while (data.moveToNext()) {
        updateProgress(data.getPosition(), false);
        Integer id = data.getInt(data.getColumnIndexOrThrow("raw_contact_id"));
        ContactEntry contact = contactsById.get(id);
        if (contact == null) {
          logger.warn("Contact with raw_contact_id not found in internal list: " + id);
        }
        else {
          PtTools.addIfNotNull(contact.data.nicknames, data.getString(data.getColumnIndexOrThrow("data1")));
          
          PtTools.addIfNotNull(contact.data.honorificPrefix, data.getString(data.getColumnIndexOrThrow("data4")));
          PtTools.addIfNotNull(contact.data.givenName, data.getString(data.getColumnIndexOrThrow("data2")));
          PtTools.addIfNotNull(contact.data.additionalName, data.getString(data.getColumnIndexOrThrow("data5")));
          PtTools.addIfNotNull(contact.data.familyName, data.getString(data.getColumnIndexOrThrow("data3")));
          PtTools.addIfNotNull(contact.data.honorificSuffix, data.getString(data.getColumnIndexOrThrow("data6")));
        }
      }
    }
    data.moveToPosition(-1);
  }
  
  /**
   * Builds an Address from the street, locality, region, postcode and country columns and tags it
   * with the localized type label, plus the work tag for work addresses.
   */
  private void loadPostalAddresses(Cursor data) { logger.debug("LoadCursorStructuredPostal: count: " + data.getCount());
    if (data.getCount() > 0) {
      List<Integer> ptWorkTypes = Collections.singletonList(ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
      updateProgress(0, true);
      progressBar.setMax(data.getCount());
      while (data.moveToNext()) {
        updateProgress(data.getPosition(), false);
        Integer id = data.getInt(data.getColumnIndexOrThrow("raw_contact_id"));
        ContactEntry contact = contactsById.get(id);
        if (contact == null) {
          logger.warn("Contact with raw_contact_id not found in internal list: " + id);
        }
        else {
          ContactJson.Address address = new ContactJson.Address();
          address.streetAddress = data.getString(data.getColumnIndexOrThrow("data4"));
          address.locality = data.getString(data.getColumnIndexOrThrow("data7"));
          address.region = data.getString(data.getColumnIndexOrThrow("data8"));
          address.postalCode = data.getString(data.getColumnIndexOrThrow("data9"));
          address.countryName = data.getString(data.getColumnIndexOrThrow("data10"));
          
          int type = data.getInt(data.getColumnIndexOrThrow("data2"));
          String typeStr = ContactsContract.CommonDataKinds.StructuredPostal.getTypeLabel(getResources(), type, 
            data.getString(data.getColumnIndexOrThrow("data3"))).toString();
          // The type label goes through PtTools.addIfNotNull, unlike the direct put used for the
          // other kinds of row.
          PtTools.addIfNotNull(address.type, typeStr);
          if (ptWorkTypes.contains(type)) {
            address.type.put("ptWork");
          }
          
          // Addresses without street, locality and postal code are dropped
          if ((address.streetAddress != null) || (address.locality != null) || (address.postalCode != null)) {
            // An address that has only a region or a country is discarded. If every address of a
            // contact is discarded, that contact is later left out of the result.
            contact.data.addresses.add(address);
          }
        }
      }
    }
    data.moveToPosition(-1);
  }
  
  /**
   * Appends one URL value per website row. The type label comes from this app's string resources
   * rather than from a ContactsContract label helper.
   */
  private void loadWebsites(Cursor data) { logger.debug("LoadCursorWebsite: count: " + data.getCount());
    if (data.getCount() > 0) {
      updateProgress(0, true);
      progressBar.setMax(data.getCount());
      while (data.moveToNext()) {
        updateProgress(data.getPosition(), false);
        Integer id = data.getInt(data.getColumnIndexOrThrow("raw_contact_id"));
        ContactEntry contact = contactsById.get(id);
        if (contact == null) {
          logger.warn("Contact with raw_contact_id not found in internal list: " + id);
        }
        
        else {
          ContactJson.TypedValue item = new ContactJson.TypedValue();
          
          int type = data.getInt(data.getColumnIndexOrThrow("data2"));
          String typeStr;
          // A custom type takes its label from data3, which may be null. Any other unknown value
          // is labelled "<unknown>".
          switch (type) {
          case ContactsContract.CommonDataKinds.Website.TYPE_CUSTOM: 
            typeStr = data.getString(data.getColumnIndexOrThrow("data3"));
            break;
          case ContactsContract.CommonDataKinds.Website.TYPE_PROFILE: 
            typeStr = getResources().getString(R.string.websiteProfile);
            break;
          case ContactsContract.CommonDataKinds.Website.TYPE_BLOG: 
            typeStr = getResources().getString(R.string.websiteBlog);
            break;
          case ContactsContract.CommonDataKinds.Website.TYPE_WORK: 
            typeStr = getResources().getString(R.string.websiteWork);
            break;
          case ContactsContract.CommonDataKinds.Website.TYPE_HOME: 
            typeStr = getResources().getString(R.string.websiteHome);
            break;
          case ContactsContract.CommonDataKinds.Website.TYPE_FTP: 
            typeStr = getResources().getString(R.string.websiteFtp);
            break;
          case ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE: 
            typeStr = getResources().getString(R.string.websiteHomepage);
            break;
          case ContactsContract.CommonDataKinds.Website.TYPE_OTHER: 
            typeStr = getResources().getString(R.string.websiteOther);
            break;
          default: 
            typeStr = "<unknown>";
          }
          // For a custom type whose data3 is null, typeStr is null here and is passed as is.
          item.type.put(typeStr);
          // Only work websites get the "ptWork" tag.
          if (type == ContactsContract.CommonDataKinds.Website.TYPE_WORK) {
            item.type.put("ptWork");
          }
          item.value = data.getString(data.getColumnIndexOrThrow("data1"));
          
          contact.data.urls.add(item);
        }
        
      }
    }
    data.moveToPosition(-1);
  }
  
  /**
   * Runs after every loader delivery and processes whatever cursors are both present and not yet
   * consumed. Whichever cursor arrives last completes the set, and the result is returned in that
   * same call.
   */
  private void loadUnprocessedData() {
    logger.debug("PtContactsActivity.LoadUnprocessedData");
    if ((!contactsLoaded) && (notDeletedContactsCursor != null)) {
      loadNotDeletedContacts(notDeletedContactsCursor);
      contactsLoaded = true;
      // Clearing the field marks this cursor as consumed. The loader owns and closes it; the load
      // method only rewinds it, so that an activity recreated meanwhile reads it again when the
      // loader delivers it once more. The flag keeps later deliveries for this id from being
      // processed again.
      notDeletedContactsCursor = null;
    }
    // Groups do not depend on contacts, so they are consumed as soon as they arrive.
    if ((!groupsLoaded) && (groupsCursor != null)) {
      loadGroups(groupsCursor);
      groupsLoaded = true;
      groupsCursor = null;
    }
    
    // Data rows can only be attached once the raw contacts are known
    if (contactsLoaded)
    {
      if ((!nameLoaded) && (nameCursor != null)) {
        loadStructuredNames(nameCursor);
        nameLoaded = true;
        nameCursor = null;
      }
      if ((!postalLoaded) && (postalCursor != null)) {
        loadPostalAddresses(postalCursor);
        postalLoaded = true;
        postalCursor = null;
      }
      if ((!emailLoaded) && (emailCursor != null)) {
        loadEmails(emailCursor);
        emailLoaded = true;
        emailCursor = null;
      }
      // Membership needs both the contacts and the groups. A membership cursor that arrives early
      // stays parked. Because groups are handled earlier in this same method, the groups delivery
      // itself then drains the waiting membership cursor.
      if ((groupsLoaded) && (!membershipLoaded) && (membershipCursor != null)) {
        loadGroupMembership(membershipCursor);
        membershipLoaded = true;
        membershipCursor = null;
      }
      if ((!notesLoaded) && (notesCursor != null)) {
        loadNotes(notesCursor);
        notesLoaded = true;
        notesCursor = null;
      }
      if ((!organizationLoaded) && (organizationCursor != null)) {
        loadOrganizations(organizationCursor);
        organizationLoaded = true;
        organizationCursor = null;
      }
      if ((!websiteLoaded) && (websiteCursor != null)) {
        loadWebsites(websiteCursor);
        websiteLoaded = true;
        websiteCursor = null;
      }
      if ((!phoneLoaded) && (phoneCursor != null)) {
        loadPhones(phoneCursor);
        phoneLoaded = true;
        phoneCursor = null;
      }
      if ((!imLoaded) && (imCursor != null)) {
        loadIms(imCursor);
        imLoaded = true;
        imCursor = null;
      }
      if ((!eventLoaded) && (eventCursor != null)) {
        loadEvents(eventCursor);
        eventLoaded = true;
        eventCursor = null;
      }
      if ((!nicknameLoaded) && (nicknameCursor != null)) {
        loadNicknames(nicknameCursor);
        nicknameLoaded = true;
        nicknameCursor = null;
      }
    }
    

    // The result is returned on any pass where all thirteen flags are true.
    if ((contactsLoaded) && (groupsLoaded) && (nameLoaded) && (postalLoaded) && 
      (emailLoaded) && (membershipLoaded) && (notesLoaded) && (organizationLoaded) && 
      (websiteLoaded) && (phoneLoaded) && (imLoaded) && (eventLoaded) && 
      (nicknameLoaded)) {
      returnContactsResult();
    }
  }
  
  /**
   * Collects the kept contacts, serializes them to JSON in the app's files directory and finishes
   * with the file name rather than the data. Contacts come out in HashMap iteration order, not in
   * the contact_id order that loader 1 requests.
   */
  private void returnContactsResult() {
    try {
      ArrayList<ContactJson.VCard> newContacts = new ArrayList<>();
      
      Collection<ContactEntry> unprocessedContacts = contactsById.values();
      for (Iterator<ContactEntry> i = unprocessedContacts.iterator(); i.hasNext();)
      {
        ContactEntry entry = i.next();
        
        // With skipping enabled, a contact is kept only if at least one of its addresses survived
        // the street, locality and postcode check.
        if ((!skipContactsWithoutAddress) || (entry.data.addresses.size() > 0))
        {
          // Every kept contact gets the nickname "U" and a null sortString, overwriting whatever
          // was there.
          entry.data.nickname = "U";
          entry.data.sortString = null;
          logger.info("Adding contact: " + entry.data.nicknames.toString());
          
          newContacts.add(entry.data);
        } }
      // Each run replaces contacts.json in the app's private files directory.
      BufferedWriter fileWriter = new BufferedWriter(new OutputStreamWriter(
        openFileOutput("contacts.json", 
        MODE_PRIVATE)));
      
      // A null result from toJsonArray is written as an empty JSON array, so the caller always
      // finds valid JSON in the file.
      OptionalJsonArray json = ContactJson.toJsonArray(newContacts);
      
      if (json == null) {
        fileWriter.write("[]");
      } else {
        fileWriter.write(json.toString());
      }
      // Closing the writer flushes the buffered text. If any earlier write throws, the stream is
      // not closed here and the catch block cancels the result.
      fileWriter.close();
      
      Intent returnIntent = new Intent();
      // The caller gets only the file name and must open the file from this app's private files
      // directory.
      returnIntent.putExtra("contacts_filename", "contacts.json");
      returnIntent.putExtra("javascript_callback", javascriptCallback);
      returnIntent.putExtra("call_url", callUrl);
      // Any exception while building or writing the file ends the activity cancelled, with no
      // extras.
      setResult(RESULT_OK, returnIntent);
      finish();
    } catch (Exception e) { logger.error("PtContactsActivity.ReturnResult: " + e.getMessage() + Log.getStackTraceString(e));
      setResult(RESULT_CANCELED);
      finish();
    }
  }
  
  // Progress is redrawn at most every 50 ms unless forced
  private void updateProgress(int position, Boolean force) {
    // Uses wall-clock time. After a forced reset at time 0, a call at 30 ms is skipped and a call
    // at 60 ms redraws, because 60 − 0 is greater than 50.
    long now = new Date().getTime();
    if ((force) || (now - lastProgressTime > 50L)) {
      lastProgressTime = now;
      progressBar.setProgress(position);
    }
  }
  
  /**
   * Maps each loader id to a contacts query. Id 1 queries raw contacts, id 2 queries groups, and
   * ids 3 to 13 query Data rows filtered by one mimetype each. The args bundle is ignored, and
   * every loader uses the application-wide instance as its context.
   */
  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args)
  {
    logger.debug("PtContactsActivity.onCreateLoader: " + id);
    
    switch (id) {
    // Only raw contacts whose deleted column is 0 are listed, sorted by contact_id. The account
    // name is needed for the first category.
    case 1: 
      return new CursorLoader(PtApplication.instance, 
        ContactsContract.RawContacts.CONTENT_URI, 
        new String[] { "_id", 
        "contact_id", 
        "account_name", 
        "account_type", 
        "deleted" }, 
        


        "deleted=?", 
        


        new String[] { "0" }, 
        



        "contact_id ASC");
    
    // Groups marked deleted are excluded, so membership rows that point at them are logged as
    // unknown groups.
    case 2: 
      return new CursorLoader(PtApplication.instance, 
        ContactsContract.Groups.CONTENT_URI, 
        new String[] {
        "_id", 
        "title", 
        "group_visible", 
        "deleted", 
        "group_is_read_only" }, 
        


        "deleted=?", 
        
        new String[] { "0" }, null);
    
    // Name rows. The projection includes every column that loadStructuredNames reads: data1
    // through data6.
    case 3: 
      return new CursorLoader(PtApplication.instance, 
        ContactsContract.Data.CONTENT_URI, 
        new String[] {
        "_id", 
        "raw_contact_id", 
        "data1", 
        "data4", 
        "data2", 
        "data5", 
        "data3", 
        "data6"
        }, "mimetype=?", 
        

        new String[] { "vnd.android.cursor.item/name" }, null);
    
    case 4: 
      return new CursorLoader(PtApplication.instance, 
        ContactsContract.Data.CONTENT_URI, 
        new String[] {
        "raw_contact_id", 
        "data1", 
        "data2", 
        "data3"
        }, "mimetype=?", 
        

        new String[] { "vnd.android.cursor.item/email_v2" }, null);
    
    case 5: 
      return new CursorLoader(PtApplication.instance, 
        ContactsContract.Data.CONTENT_URI, 
        new String[] {
        "raw_contact_id", 
        "data5", 
        "data4", 
        "data7", 
        "data8", 
        "data9", 
        "data10", 
        "data2", 
        "data3"
        }, "mimetype=?", 
        

        new String[] { "vnd.android.cursor.item/postal-address_v2" }, null);
    
    case 6: 
      return new CursorLoader(PtApplication.instance, 
        ContactsContract.Data.CONTENT_URI, new String[] { 
        "raw_contact_id", 
        "data1" }, "mimetype=?", 
        

        new String[] { "vnd.android.cursor.item/group_membership" }, null);
    
    case 7: 
      return new CursorLoader(PtApplication.instance, 
        ContactsContract.Data.CONTENT_URI, new String[] { 
        "raw_contact_id", 
        "data1" }, "mimetype=?", 
        

        new String[] { "vnd.android.cursor.item/note" }, null);
    
    case 8: 
      return new CursorLoader(PtApplication.instance, 
        ContactsContract.Data.CONTENT_URI, 
        new String[] {
        "raw_contact_id", 
        "data1", 
        "data2", 
        "data3", 
        "data4", 
        "data5", 
        "data6", 
        "data9"
        }, "mimetype=?", 
        


        new String[] { "vnd.android.cursor.item/organization" }, null);
    
    case 9: 
      return new CursorLoader(PtApplication.instance, 
        ContactsContract.Data.CONTENT_URI, new String[] { 
        "raw_contact_id", 
        "data1", 
        "data2", 
        "data3" }, "mimetype=?", 
        

        new String[] { "vnd.android.cursor.item/website" }, null);
    
    case 10: 
      return new CursorLoader(PtApplication.instance, 
        ContactsContract.Data.CONTENT_URI, 
        new String[] {
        "raw_contact_id", 
        "data1", 
        "data2", 
        "data3"
        }, "mimetype=?", 
        

        new String[] { "vnd.android.cursor.item/phone_v2" }, null);
    
    case 11: 
      return new CursorLoader(PtApplication.instance, 
        ContactsContract.Data.CONTENT_URI, 
        new String[] { 
        "raw_contact_id", 
        "data1", 
        "data2", 
        "data3", 
        "data5", 
        "data6" }, "mimetype=?", 
        


        new String[] { "vnd.android.cursor.item/im" }, null);
    
    // Event rows are limited in SQL to birthdays and anniversaries, by passing the two type
    // constants as the data2 selection arguments.
    case 12: 
      return new CursorLoader(PtApplication.instance, 
        ContactsContract.Data.CONTENT_URI, new String[] { 
        "raw_contact_id", 
        "data1", 
        "data2", 
        "data3" }, "mimetype=? AND (data2=? OR data2=?)", 
        

        new String[] { "vnd.android.cursor.item/contact_event", String.valueOf(ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY), String.valueOf(ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY) }, null);
    
    case 13: 
      return new CursorLoader(PtApplication.instance, 
        ContactsContract.Data.CONTENT_URI, 
        new String[] { 
        "raw_contact_id", 
        "data1", 
        "data2", 
        "data3" }, "mimetype=?", 
        


        new String[] { "vnd.android.cursor.item/nickname" }, null);
    }
    

    // Any id outside 1 to 13 logs an error and yields no loader.
    logger.error("PtContactsActivity.onCreateLoader: Unexpected id passed: " + id);
    return null;
  }
  

  /**
   * Stores the delivered cursor in the field for its loader id, then tries to process everything
   * that is ready. A redelivery for an id that is already loaded replaces the field but is then
   * ignored, because its flag is already true.
   */
  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data)
  {
    logger.debug("PtContactsActivity.onLoadFinished: " + loader.getId());
    switch (loader.getId()) {
    case 1: 
      notDeletedContactsCursor = data;
      break;
    case 2: 
      groupsCursor = data;
      break;
    case 3: 
      nameCursor = data;
      break;
    case 4: 
      emailCursor = data;
      break;
    case 5: 
      postalCursor = data;
      break;
    case 6: 
      membershipCursor = data;
      break;
    case 7: 
      notesCursor = data;
      break;
    case 8: 
      organizationCursor = data;
      break;
    case 9: 
      websiteCursor = data;
      break;
    case 10: 
      phoneCursor = data;
      break;
    case 11: 
      imCursor = data;
      break;
    case 12: 
      eventCursor = data;
      break;
    case 13: 
      nicknameCursor = data;
      break;
    
    // An unknown id is logged, and processing still runs for the other cursors.
    default: 
      logger.error("Unexpected loader id: " + loader.getId());
    }
    
    loadUnprocessedData();
  }
  
  /**
   * No cursor field is cleared here; processed fields are already null.
   */
  @Override
  public void onLoaderReset(Loader<Cursor> loader) {}
  
  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    

    setContentView(R.layout.contacts_activity);
    
    progressBar = findViewById(R.id.progressBar);
    // The maps, and the progress bar above, must exist before initLoader. LoaderManager may
    // deliver data it already holds straight into onLoadFinished during initLoader, which then
    // writes into them.
    contactsById = new HashMap<>();
    groupsById = new HashMap<>();
    

    // All thirteen loaders must be started, because the result is returned only after every one of
    // them has delivered. The saved-state bundle is passed as args but onCreateLoader does not
    // read it.
    getLoaderManager().initLoader(1, state, this);
    getLoaderManager().initLoader(2, state, this);
    getLoaderManager().initLoader(3, state, this);
    getLoaderManager().initLoader(4, state, this);
    getLoaderManager().initLoader(5, state, this);
    getLoaderManager().initLoader(6, state, this);
    getLoaderManager().initLoader(7, state, this);
    getLoaderManager().initLoader(8, state, this);
    getLoaderManager().initLoader(9, state, this);
    getLoaderManager().initLoader(10, state, this);
    getLoaderManager().initLoader(11, state, this);
    getLoaderManager().initLoader(12, state, this);
    getLoaderManager().initLoader(13, state, this);
    
    // Both extras are echoed back in the result intent so the caller can route the response.
    Intent i = getIntent();
    if (i != null) {
      javascriptCallback = i.getStringExtra("javascript_callback");
      callUrl = i.getStringExtra("call_url");
    }
  }
}
