/*
 * Builds a UserProfile of candidate names, email addresses and country codes from the device. The
 * sources are the owner's profile contact, the account manager's accounts, and telephony plus
 * last-known location. getUserProfile runs the three collectors in a fixed order into one shared
 * UserProfile, tagging each candidate with a priority constant. The UserProfile getters then sort
 * by that priority and return the highest. Each collector catches its own exceptions, and missing
 * contacts or location permission makes a collector return early, so a failing or denied source
 * only drops its own entries. isFreeEmail matches the part after '@' against a fixed set of
 * webmail domains, which shifts email priorities.
 */
package com.garvivan.android;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Patterns;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pub.devrel.easypermissions.EasyPermissions;

public abstract class  UserProfileUtils {
    static private final Logger logger = LoggerFactory.getLogger("PtUserProfileUtils");

    static Logger getLogger() {
        return logger;
    }

    /**
     * Skips account names that are not email addresses. Valid ones are ranked by account type, and
     * within a type a non-free domain outranks a free one, except for other types, where both get
     * 4. For example, a work address from an Exchange account gets 10 and beats a Gmail address
     * from a Google account, which gets 7.
     */
    private static void addEmailAccounts(UserProfile up, final Account[] accounts ) {

        for (Account account : accounts) {
            String email = account.name;
            logger.debug("Account found: " + email + " of Type: " + account.type);
            if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                Boolean freeMail = UserProfileUtils.isFreeEmail(email);

                int priority;
                if (account.type.equals("com.google")) {
                    // we assume this is used for the user's google play store account
                    if (freeMail)
                        priority = UserProfile.EmailEntry.PRIORITY_GOOGLE_FREE;
                    else
                        priority = UserProfile.EmailEntry.PRIORITY_GOOGLE_NONFREE;
                } else if (account.type.equals("com.android.email")) {
                    if (freeMail)
                        priority = UserProfile.EmailEntry.PRIORITY_ANDROIDEMAIL_FREE;
                    else
                        priority = UserProfile.EmailEntry.PRIORITY_ANDROIDEMAIL_NONFREE;
                } else if (account.type.equals("com.android.exchange")) {
                    if (freeMail)
                        priority = UserProfile.EmailEntry.PRIORITY_ANDROIDEXCHANGE_FREE;
                    else
                        priority = UserProfile.EmailEntry.PRIORITY_ANDROIDEXCHANGE_NONFREE;
                } else {
                    if (freeMail)
                        priority = UserProfile.EmailEntry.PRIORITY_OTHER_FREE;
                    else
                        priority = UserProfile.EmailEntry.PRIORITY_OTHER_NONFREE;
                }
                // No de-duplication happens, so an address already found in the profile is added
                // again here with its own priority.
                up.addEmail(priority, email);
            }
        }
    }

    /**
     * Order matters only for ties: the getters' sort is stable, so among equal priorities the
     * entry added first wins. Profile data is therefore preferred over account data at the same
     * rank.
     */
    public static UserProfile getUserProfile(Context context) {
        UserProfile up = new UserProfile();
        addProfileData(up, context);
        addAccountManagerData(up, context);
        addCountryData(up, context);

        return up;
    }

    private static void addAccountManagerData(UserProfile up, Context context) {
        try {
            addEmailAccounts(up, AccountManager.get(context).getAccounts());
            // Google accounts are also part of getAccounts(), so these entries are added a second
            // time with the same priority; this does not change which one is chosen.
            addEmailAccounts(up, AccountManager.get(context).getAccountsByType("com.google"));
        } catch(Exception e) {
            logger.error("PTUserProfileUtils.getPtUserProfileAccountManager: " + e.getMessage());
        }
    }

    private static void addCountryData(UserProfile up, Context context) {
        try {
            TelephonyManager telMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            // Only two-letter ISO codes are kept, and they are uppercased. For example, "at" from
            // the SIM is stored as "AT" with priority 10, the highest country rank.
            String country; if ((country=telMgr.getSimCountryIso())!=null && country.length()==2) {
                logger.debug("Country getSimCountryIso found: " +country);
                up.addCountry(UserProfile.CountryEntry.PRIORITY_SIM_NETWORK, country.toUpperCase());
            }
            // The network country is read only on non-CDMA phones and ranks 9, just below the SIM
            // country.
            if (telMgr.getPhoneType()!=TelephonyManager.PHONE_TYPE_CDMA)
                if ((country=telMgr.getNetworkCountryIso())!=null && country.length()==2) {
                    logger.debug("Country getNetworkCountryIso found: " +country);
                    up.addCountry(UserProfile.CountryEntry.PRIORITY_APPROXIMATE_LOCATION, country.toUpperCase());
                }

            // Both coarse and fine location permission are required. Without them the method
            // returns, keeping any SIM or network countries already added.
            if (!EasyPermissions.hasPermissions(
                    PtApplication.instance,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                // no permissions for location found
                // TODO: request permissions from user?
                return;
            }

            LocationManager locationManager =  (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
            // Uses only cached fixes and never asks for a new one: GPS first, then the network
            // provider. With neither, no location country is added.
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location != null) {
                logger.debug("Found Location from GPS_PROVIDER: " + location.toString());
            }
            else {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (location != null) {
                    logger.debug("Found Location from NETWORK_PROVIDER: " + location.toString());
                }
            }
            if (location != null) {
                Geocoder geocoder = new Geocoder(context);
                if (Geocoder.isPresent()) {
                    List<Address> addresses=null;
                    try {
                        // Asks for a single address. An IOException, for example with no network,
                        // is logged and leaves addresses null, so the location step is skipped.
                        addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    } catch (IOException e) {
                        // this can fail if no network is available
                        logger.error("Caught exception from geocoder: "+e.getMessage());
                    }
                    if (addresses!=null && addresses.size()>0) {
                        country = addresses.get(0).getCountryCode();
                        if (country != null && country.length() == 2) {
                            logger.debug("Country from Location found: " + country);
                            // A country from the location ranks 5, so it is chosen only when
                            // neither SIM nor network country was found.
                            up.addCountry(UserProfile.CountryEntry.PRIORITY_EXACT_LOCATION, country.toUpperCase());
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error("PTUserProfileUtils.getPtUserProfileCountry: " + e.getMessage());
        }
    }


    private static void addProfileData(UserProfile up, Context context) {
        try {
            ContentResolver cr = context.getContentResolver();
            // Without contacts permission the profile is not read at all, so no name, profile
            // email or address country is collected.
            if (!EasyPermissions.hasPermissions(PtApplication.instance, Manifest.permission.READ_CONTACTS))
            {
                // no permissions to access user profile found
                // TODO: request permissions from user?
                return;
            }
            logger.debug("Profile query with filter: " + Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, ContactsContract.Contacts.Data.CONTENT_DIRECTORY));
            // Reads the device owner's profile data rows, limited to email, structured-name and
            // postal rows, with primary emails first. The projection uses the generic data
            // columns, so each row is read under the column names of its own mime type.
            Cursor pCur = cr.query(
                    Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, ContactsContract.Contacts.Data.CONTENT_DIRECTORY),
                    new String[]{ContactsContract.Contacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.ADDRESS, ContactsContract.CommonDataKinds.Email.IS_PRIMARY, ContactsContract.Contacts.Data._ID, ContactsContract.CommonDataKinds.StructuredName.PREFIX, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, ContactsContract.CommonDataKinds.Relation.TYPE},
                    ContactsContract.Contacts.Data.MIMETYPE + "=? OR " + ContactsContract.Contacts.Data.MIMETYPE + "=? OR "+ContactsContract.Contacts.Data.MIMETYPE+"=?",
                    new String[]{ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE},
                    ContactsContract.CommonDataKinds.Email.IS_PRIMARY + " DESC");

            String profileRow;

            while (pCur.moveToNext()) {

                // Dumps every column of each row at debug level.
                profileRow = "Profile ROW: ";
                for (int i = 0; i < pCur.getColumnCount(); i++) {
                    profileRow += "|" + pCur.getColumnName(i) + " = " + pCur.getString(i) + "|" ;
                }
                logger.debug(profileRow);
                String mimeType = pCur.getString(pCur.getColumnIndex(ContactsContract.Contacts.Data.MIMETYPE));

                if (mimeType.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                    String email   = pCur.getString(pCur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.ADDRESS));
                    int isPrimary = pCur.getInt(pCur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.IS_PRIMARY));
                    Boolean freeMail = UserProfileUtils.isFreeEmail(email);
                    // Any non-zero IS_PRIMARY counts as primary. Profile emails rank 0–3, below
                    // every account-manager email (4–10).
                    Boolean primary = isPrimary > 0;
                    int priority;
                    if (primary) {
                        if (freeMail)
                            priority = UserProfile.EmailEntry.PRIORITY_PROFILE_PRIMARY_FREE;
                        else
                            priority = UserProfile.EmailEntry.PRIORITY_PROFILE_PRIMARY_NONFREE;
                    } else {
                        if (freeMail)
                            priority = UserProfile.EmailEntry.PRIORITY_PROFILE_OTHER_FREE;
                        else
                            priority = UserProfile.EmailEntry.PRIORITY_PROFILE_OTHER_NONFREE;
                    }
                    up.addEmail(priority, email);
                } else if (mimeType.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
                    String prefix = pCur.getString(pCur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.PREFIX));
                    String given = pCur.getString(pCur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
                    String family = pCur.getString(pCur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
                    // All profile names get the same priority, so with several name rows the first
                    // one returned wins in getName.
                    up.addName(UserProfile.NameEntry.PRIORITY_PROFILE, prefix, given, family);
                } else if (mimeType.equals(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)) {
                    int type = pCur.getInt(pCur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));
                    // A home address ranks 1 and any other address 0, both below any telephony or
                    // location country. The country text is stored as the provider returns it,
                    // without the length check or uppercasing.
                    int priority = type==ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME ? UserProfile.CountryEntry.PRIORITY_ADDRESS_HOME : UserProfile.CountryEntry.PRIORITY_ADDRESS_ANY;
                    String country = pCur.getString(pCur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
                    up.addCountry(priority, country);
                } else {
                    logger.warn("Unexpected MimeType: " + mimeType);
                }
            }

            // The cursor is closed only on the normal path. An exception while reading rows goes
            // straight to the catch below.
            pCur.close();

        } catch (Exception e) {
            logger.error("PTUserProfileUtils.getPtUserProfileProfile: "+e.getMessage());
        }
    }


    /**
     * Collects prioritised candidates; a larger priority number always means more preferred. The
     * add methods ignore null or empty values, and the getters return null when nothing was
     * collected.
     */
    public static class UserProfile {

        public static class NameEntry {
            public final static int PRIORITY_PROFILE = 10;

            public final int priority;
            public final String namePrefix;
            public final String nameGiven;
            public final String nameFamily;

            public NameEntry (int priority, String namePrefix, String nameGiven, String nameFamily) {
                this.priority = priority;
                this.namePrefix = namePrefix;
                this.nameGiven = nameGiven;
                this.nameFamily = nameFamily;
            }
        }

        public static class EmailEntry {
            /**
             * The ranks run from 0 (non-primary free profile email) up to 10 (non-free Exchange
             * account). PRIORITY_OTHER_FREE and PRIORITY_OTHER_NONFREE are both 4.
             */
            public final static int PRIORITY_PROFILE_PRIMARY_FREE = 2;
            public final static int PRIORITY_PROFILE_OTHER_FREE = 0;
            public final static int PRIORITY_OTHER_FREE = 4;
            public final static int PRIORITY_GOOGLE_FREE = 7;
            public final static int PRIORITY_ANDROIDEMAIL_FREE = 5;
            public final static int PRIORITY_ANDROIDEXCHANGE_FREE = 6;
            public final static int PRIORITY_PROFILE_PRIMARY_NONFREE = 3;
            public final static int PRIORITY_PROFILE_OTHER_NONFREE = 1;
            public final static int PRIORITY_OTHER_NONFREE = 4;
            public final static int PRIORITY_GOOGLE_NONFREE = 8;
            public final static int PRIORITY_ANDROIDEMAIL_NONFREE = 9;
            public final static int PRIORITY_ANDROIDEXCHANGE_NONFREE = 10;



            public final int priority;
            public final String email;

            public EmailEntry (int priority, String email) {
                this.priority = priority;
                this.email = email;
            }

        }

        public static class CountryEntry {
            /**
             * SIM (10) beats network (9), which beats location (5). Contact addresses (1 home, 0
             * other) are chosen only when no device-derived country exists.
             */
            public final static int PRIORITY_EXACT_LOCATION=5;
            public final static int PRIORITY_APPROXIMATE_LOCATION=9;
            public final static int PRIORITY_SIM_NETWORK=10;
            public final static int PRIORITY_ADDRESS_HOME=1;
            public final static int PRIORITY_ADDRESS_ANY=0;
            public final int priority;
            public final String country; //two letter country code, e.g. US, AT

            public CountryEntry(int priority, String country) {
                this.priority=priority;
                this.country=country;
            }
        }

        private final ArrayList<NameEntry> names = new ArrayList<>();
        private final ArrayList<EmailEntry> emails = new ArrayList<>();
        private final ArrayList<CountryEntry> countries = new ArrayList<>();

        public void addCountry(int priority, String country) {
            getLogger().debug("addCountry priority: "+priority+"; "+country);
            if (country!=null && !country.isEmpty())
                countries.add(new CountryEntry(priority, country));
        }

        public void addEmail(int priority, String email) {
            getLogger().debug("addEmail priority: "+priority+"; "+email);
            if (email!=null && !email.isEmpty())
                emails.add(new EmailEntry(priority, email));
        }

        public void addName(int priority, String namePrefix, String nameGiven, String nameFamily) {
            getLogger().debug("addName priority: " + priority + "; namePrefix: " + namePrefix + "; nameGiven: " + nameGiven + "; nameFamily: " + nameFamily);
            // A name is kept only if the given or family name has non-whitespace text; a prefix
            // alone is dropped. Accepted parts are trimmed and get an uppercase first character,
            // with the rest left unchanged. For example, "  anna " becomes "Anna".
            if ((nameGiven!=null && !nameGiven.trim().isEmpty()) || (nameFamily!=null && !nameFamily.trim().isEmpty())) {
                if (namePrefix!=null) namePrefix=namePrefix.trim();
                if (nameGiven!=null) {
                    nameGiven = nameGiven.trim();
                    if (nameGiven.length()>=1) nameGiven = Character.toString(nameGiven.charAt(0)).toUpperCase()+( nameGiven.length()>1 ? nameGiven.substring(1) : "" );
                }
                if (nameFamily!=null) {
                    nameFamily = nameFamily.trim();
                    if (nameFamily.length()>=1) nameFamily = Character.toString(nameFamily.charAt(0)).toUpperCase()+( nameFamily.length()>1 ? nameFamily.substring(1) : "" );
                }
                names.add(new NameEntry(priority, namePrefix, nameGiven, nameFamily));
            }
        }

        public String getCountry() {
            if (countries.size()==0)
                return null;
            // Sorts the shared list in place, highest priority first. Because the sort is stable,
            // equal priorities keep insertion order. The list stays reordered for later calls.
            Collections.sort(countries, new Comparator<CountryEntry>() {
                public int compare(CountryEntry a, CountryEntry b) {
                    if (a.priority==b.priority)
                        return 0;
                    return a.priority>b.priority ? -1 : 1;
                }
            });
            return countries.get(0).country;
        }

        public String getEmail() {
            if (emails.size()==0)
                return null;
            // Same descending sort as getCountry. For example, entries with priorities 2, 7, 7 and
            // 4 put the first 7 at the front, and its address is returned.
            Collections.sort(emails, new Comparator<EmailEntry>() {
                public int compare(EmailEntry a, EmailEntry b) {
                    if (a.priority==b.priority)
                        return 0;
                    return a.priority>b.priority ? -1 : 1;
                }
            });
            return emails.get(0).email;
        }

        public NameEntry getName() {
            if (names.size()==0)
                return null;
            Collections.sort(names, new Comparator<NameEntry>() {
                public int compare(NameEntry a, NameEntry b) {
                    if (a.priority==b.priority)
                        return 0;
                    return a.priority>b.priority ? -1 : 1;
                }
            });
            return names.get(0);
        }

        /**
         * Lists entries in current list order, which reflects the last getter sort if one ran.
         */
        public String toString() {
            String rc="##### PtUserProfile #####\n";
            for (NameEntry ne : names) {
                rc+= "\nName: mPriority: " + ne.priority + "\nmNamePrefix: " + ne.namePrefix + "\nmNameGiven: " + ne.nameGiven + "\nmNameFamily: " + ne.nameFamily;
            }
            for (EmailEntry ee : emails) {
                rc+= "\nEmail: mPriority: " + ee.priority + "\nmEmail: " + ee.email;
            }
            for (CountryEntry ce : countries) {
                rc+= "\nCountry: mPriority: " + ce.priority + "\nmCountry: " + ce.country;
            }
            return rc;
        }
    }



    public static Boolean isFreeEmail(String mail) {
        if (mail==null)
            return false;
        String domain = mail.toLowerCase().substring(mail.indexOf("@")+1,mail.length());
        for(String freeDomain: freeEmailDomains){
            if (domain.equals(freeDomain))
                return true;
        }
        return false;
    }

    //this is just a sample subset of free e-mail domains.
    final private static Set<String> freeEmailDomains = new HashSet<>(Arrays.asList(new String[] {
            "aol.co.uk", "aol.com", "easy.com", "facebook.com", "fastmail.com",
            "gmail.com", "gmx.at", "gmx.ch", "gmx.com", "gmx.de", "gmx.net", "gmx.net",
            "googlemail.com", "hotmail.ch", "hotmail.co.uk",
            "hotmail.com", "hotmail.de", "hush.com", "hush.me", "hushmail.com",
            "hushmail.me", "icloud.com", "inbox.com", "india.com", "kabelmail.de",
            "live.at", "live.ca", "live.co.uk", "live.com", "live.de", "lycos.com", "mac.com", "mac.hush.com",
            "mail.com", "mail.de", "mail.ru", "me.com", "msn.com", "muchomail.com",
            "one.com", "online.de", "outlook.com", "outlook.de","protonmail.com",
            "rediffmail.com", "runbox.com", "seznam.cz", "t-online.de",
            "verizon.net", "versanet.de", "vodafone.de", "web.de", "yahoo.ca",
            "yahoo.co.uk","yahoo.com", "yahoo.de", "yahoo.fr",
            "yandex.com", "ymail.com", "zoho.com"}));

}
