/*
 * Builds org.json objects for contact data. Each nested item class turns its public fields into a
 * JSONObject in toJson. VCard, the top-level item, nests its lists of typed values, phones and
 * addresses through toJsonArray and formats its dates through toJsonDate. Callers fill the public
 * fields and lists, then call toJson or toString. The classes do no validation and share no state
 * besides the static logger. Null values are handed to JSONObject.put, which leaves such keys out
 * of the resulting object.
 */
package com.garvivan.android;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.support.OptionalJsonArray;

/**
 * Intermediate JSON format for contacts.
 */
abstract public class ContactJson {
  private static final Logger logger = LoggerFactory.getLogger("PtContactsManagerAPI");

  /**
   * Gives other classes of the package the same logger as this one.
   */
  static Logger getLogger()
  {
    return logger;
  }

  /**
   * Common base of the items: subclasses supply toJson, and toString prints that JSON indented by
   * two spaces per level, so logging an item shows its full content.
   */
  private static abstract class JsonItem
  {
    public abstract JSONObject toJson()
      throws JSONException;

    public String toString()
    {
      try
      {
        return this.toJson().toString(2);
      }
      catch (Exception e)
      {
        // If building the JSON fails, the error is logged and its message is returned in place of
        // the text, so toString never throws.
        logger.error("toString: " + e.getMessage() + Log.getStackTraceString(e));
        return e.getMessage();
      }
    }
  }

  public static class TypedValue extends JsonItem
  {
    /**
     * Final, so callers add type labels to this instance rather than replacing it.
     */
    public final OptionalJsonArray type = new OptionalJsonArray(true);
    public String value;

    @Override
    public JSONObject toJson()
      throws JSONException
    {
      JSONObject result = new JSONObject();
      result.put("type", this.type);
      result.put("value", this.value);
      return result;
    }
  }

  public static class Telephone extends TypedValue
  {
    public String carrier;

    @Override
    public JSONObject toJson()
      throws JSONException
    {
      // Starts from the parent's type and value object, so a phone is written as a typed value
      // plus a carrier key.
      JSONObject result = super.toJson();
      result.put("carrier", this.carrier);
      return result;
    }
  }

  /**
   * A null list gives null.
   */
  public static OptionalJsonArray toJsonArray(ArrayList<? extends JsonItem> list)
    throws JSONException
  {
    if(list!=null)
    {
      OptionalJsonArray result = new OptionalJsonArray(true);
      // Each item writes its own shape through its toJson override, so one list may mix TypedValue
      // and Telephone entries.
      for(JsonItem item:list)
        result.put(item.toJson());
      return result.nullIfEmpty();
    }
    else
      return null;
  }

  public static class Address extends JsonItem
  {
    public final OptionalJsonArray type = new OptionalJsonArray(true);
    public String streetAddress;
    public String locality;
    public String region;
    public String postalCode;
    public String countryName;

    @Override
    public JSONObject toJson()
      throws JSONException
    {
      // Every field is put even when null, and put drops null values. For example, an address with
      // only a locality is written with just its type and locality keys.
      JSONObject result = new JSONObject();
      result.put("type", this.type);
      result.put("streetAddress", this.streetAddress);
      result.put("locality", this.locality);
      result.put("region", this.region);
      result.put("postalCode", this.postalCode);
      result.put("countryName", this.countryName);
      return result;
    }
  }

  public static class VCard extends JsonItem
  {
    /**
     * Multi-valued name parts and labels are final OptionalJsonArray instances, and structured
     * entries are final lists that callers add to. Single values are plain fields that stay null
     * when unknown.
     */
    public final OptionalJsonArray nicknames = new OptionalJsonArray(true);
    public final OptionalJsonArray honorificPrefix = new OptionalJsonArray(true);
    public final OptionalJsonArray givenName = new OptionalJsonArray(true);
    public final OptionalJsonArray additionalName = new OptionalJsonArray(true);
    public final OptionalJsonArray familyName = new OptionalJsonArray(true);
    public final OptionalJsonArray honorificSuffix = new OptionalJsonArray(true);
    public final OptionalJsonArray sounds = new OptionalJsonArray(true);
    public final ArrayList<TypedValue> emails = new ArrayList<>();
    public final OptionalJsonArray titles = new OptionalJsonArray(true);
    public final ArrayList<TypedValue> urls = new ArrayList<>();
    public final ArrayList<TypedValue> messaging = new ArrayList<>();
    public final OptionalJsonArray categories = new OptionalJsonArray(true);
    public final ArrayList<Address> addresses = new ArrayList<>();
    public final ArrayList<Telephone> phones = new ArrayList<>();
    public final OptionalJsonArray organization = new OptionalJsonArray(true);
    public final OptionalJsonArray roles = new OptionalJsonArray(true);
    public final OptionalJsonArray note = new OptionalJsonArray(true);
    public final ArrayList<String> photos = new ArrayList<>();
    public String displayName;
    public String nickname;
    public Date birthday;
    public Boolean favorite;
    public Date lastModified;
    public String sortString;

    @Override
    public JSONObject toJson()
      throws JSONException
    {
      JSONObject result = new JSONObject();

      // empty values are written as null
      result.put("honorificPrefix", this.honorificPrefix.nullIfEmpty());
      result.put("givenName", this.givenName.nullIfEmpty());
      result.put("additionalName", this.additionalName.nullIfEmpty());
      result.put("familyName", this.familyName.nullIfEmpty());
      result.put("honorificSuffix", this.honorificSuffix.nullIfEmpty());

      // The output keys (email, url, adr, tel, org) differ from the field names, so renaming a key
      // here changes the written format.
      result.put("email", ContactJson.toJsonArray(this.emails));

      result.put("url", ContactJson.toJsonArray(this.urls));
      result.put("categories", this.categories.nullIfEmpty());

      result.put("adr", ContactJson.toJsonArray(this.addresses));

      result.put("tel", ContactJson.toJsonArray(this.phones));

      result.put("org", this.organization.nullIfEmpty());
      result.put("note", this.note.nullIfEmpty());

      // Both nicknames and nickname are written, each from its own field; nothing here keeps them
      // in step.
      result.put("displayName", this.displayName);
      result.put("nicknames", this.nicknames.nullIfEmpty());
      result.put("nickname", this.nickname);
      result.put("sounds", this.sounds.nullIfEmpty());
      result.put("titles", this.titles.nullIfEmpty());
      result.put("roles", this.roles.nullIfEmpty());
      result.put("messaging", ContactJson.toJsonArray(this.messaging));
      // photos holds plain strings, so it is wrapped directly in a JSONArray instead of going
      // through toJsonArray. An empty list gives null, which put drops.
      result.put("photos", this.photos.isEmpty() ? null : new JSONArray(this.photos));
      result.put("birthday", ContactJson.toJsonDate(this.birthday));
      result.put("lastModified", ContactJson.toJsonDate(this.lastModified));
      // favorite is a Boolean object, so an unset value stays null rather than becoming false.
      result.put("favorite", this.favorite);
      result.put("sortString", this.sortString);

      return result;
    }
  }

  /**
   * Dates are written as "yyyy-MM-dd", the form the contacts provider stores them in; null stays
   * null.
   */
  private static String toJsonDate(Date date)
  {
    // A new SimpleDateFormat is made per call because the class is not thread-safe. It uses the
    // device's default time zone, so the written day follows that zone.
    return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
  }
}
