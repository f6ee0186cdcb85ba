/*
 * Reads a vCard into a display name, put on an insert intent, and a list of ContentValues rows for
 * the contacts editor. buildVCardData unfolds the text into logical lines and splits each at its
 * first unquoted colon. It reads the TYPE, ENCODING and CHARSET parameters and decodes
 * quoted-printable values. It then maps each known property to a row created by addRow. FN wins
 * over a name built from N, and ORG and TITLE fill one shared organization row. The remaining
 * helpers are stateless string routines used by that loop.
 */
package com.torberex.gma.core.helpers;

import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;

import com.torberex.gma.core.android.Log;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Reads a vCard (2.1, 3.0 or 4.0) into what the contacts editor takes: the name goes on the
 * insert intent, every other property becomes a data row for ContactsContract.Intents.Insert.DATA.
 */
public class VCardHelper {

    /**
     * @param intent     the ACTION_INSERT intent that receives the contact's name
     * @param vCardString the vCard text
     * @return the data rows (phones, emails, addresses, organization, web sites, note, nickname,
     * birthday)
     */
    public static ArrayList<ContentValues> buildVCardData(Intent intent, String vCardString) {
        Log.v("public static ArrayList<ContentValues> buildVCardData(intent='", intent, "', vCardString='", vCardString, "')");
        // A null text gives an empty list and leaves the intent untouched.
        final ArrayList<ContentValues> data = new ArrayList<>();
        if (vCardString == null) {
            return data;
        }

        // Each FN or N line overwrites the previous value, so the last one of each kind counts.
        // The organization row is created lazily and then shared.
        String formattedName = null;
        String structuredName = null;
        ContentValues organization = null;

        for (String line : unfold(vCardString)) {
            final int colon = indexOfValueColon(line);
            // Skips lines with no value colon, and lines starting with a colon, so blank lines
            // drop out here.
            if (colon <= 0) {
                continue;
            }
            final String[] nameAndParams = line.substring(0, colon).split(";");
            // Locale.US upper-casing makes "tel" match "TEL" whatever the device locale is.
            String name = nameAndParams[0].toUpperCase(Locale.US);
            // Grouped properties ("item1.TEL") keep only their name.
            final int dot = name.lastIndexOf('.');
            if (dot >= 0) {
                name = name.substring(dot + 1);
            }
            final ArrayList<String> types = new ArrayList<>();
            boolean quotedPrintable = false;
            // The charset only matters for quoted-printable values; it defaults to UTF-8.
            String charset = "UTF-8";
            for (int i = 1; i < nameAndParams.length; i++) {
                final String param = nameAndParams[i];
                final int equal = param.indexOf('=');
                // A bare parameter counts as a type, as in 2.1 "TEL;WORK;VOICE:...", which gives
                // WORK and VOICE.
                final String key = equal >= 0 ? param.substring(0, equal).toUpperCase(Locale.US) : "TYPE";
                final String value = equal >= 0 ? param.substring(equal + 1) : param;
                if (key.equals("TYPE")) {
                    // Handles the list form: TYPE="work,voice" loses its quotes, splits, and gives
                    // WORK and VOICE.
                    for (String type : value.replace("\"", "").split(",")) {
                        types.add(type.toUpperCase(Locale.US));
                    }
                } else if (key.equals("ENCODING") && value.equalsIgnoreCase("QUOTED-PRINTABLE")) {
                    quotedPrintable = true;
                } else if (key.equals("CHARSET")) {
                    charset = value;
                }
            }
            // Everything after the value colon is kept, so colons inside values such as URLs
            // survive.
            String rawValue = line.substring(colon + 1);
            if (quotedPrintable) {
                // Quoted-printable decoding runs on the raw value, before any unescaping.
                rawValue = decodeQuotedPrintable(rawValue, charset);
            }

            switch (name) {
                case "FN":
                    formattedName = unescape(rawValue);
                    break;
                case "N": {
                    final String[] parts = splitComponents(rawValue);
                    // Family;Given;Middle;Prefix;Suffix, shown as "Prefix Given Middle Family Suffix".
                    final StringBuilder builder = new StringBuilder();
                    // The order 3,1,2,0,4 turns "Doe;John;Q;Dr.;Jr" into "Dr. John Q Doe Jr".
                    // Empty components are skipped, so no double spaces appear.
                    for (int index : new int[]{3, 1, 2, 0, 4}) {
                        if (index < parts.length && !parts[index].isEmpty()) {
                            if (builder.length() > 0) {
                                builder.append(' ');
                            }
                            builder.append(parts[index]);
                        }
                    }
                    structuredName = builder.toString();
                    break;
                }
                case "TEL": {
                    final ContentValues row = addRow(data, Phone.CONTENT_ITEM_TYPE);
                    // Drops a leading "tel:" from URI-style values: "tel:+1-555" becomes "+1-555".
                    row.put(Phone.NUMBER, unescape(rawValue).replaceFirst("^tel:", ""));
                    row.put(Phone.TYPE, phoneType(types));
                    break;
                }
                case "EMAIL": {
                    final ContentValues row = addRow(data, Email.CONTENT_ITEM_TYPE);
                    row.put(Email.ADDRESS, unescape(rawValue));
                    // WORK wins over HOME, which wins over CELL; a value with none of these is
                    // OTHER.
                    row.put(Email.TYPE, types.contains("WORK") ? Email.TYPE_WORK
                            : types.contains("HOME") ? Email.TYPE_HOME
                            : types.contains("CELL") ? Email.TYPE_MOBILE : Email.TYPE_OTHER);
                    break;
                }
                case "ADR": {
                    // PO box;extended;street;locality;region;postal code;country
                    final String[] parts = splitComponents(rawValue);
                    final ContentValues row = addRow(data, StructuredPostal.CONTENT_ITEM_TYPE);
                    // Missing or empty trailing components leave their columns unset. For example,
                    // "PO;;Main St;Town" fills only POBOX, STREET and CITY.
                    putIfPresent(row, StructuredPostal.POBOX, parts, 0);
                    putIfPresent(row, StructuredPostal.NEIGHBORHOOD, parts, 1);
                    putIfPresent(row, StructuredPostal.STREET, parts, 2);
                    putIfPresent(row, StructuredPostal.CITY, parts, 3);
                    putIfPresent(row, StructuredPostal.REGION, parts, 4);
                    putIfPresent(row, StructuredPostal.POSTCODE, parts, 5);
                    putIfPresent(row, StructuredPostal.COUNTRY, parts, 6);
                    row.put(StructuredPostal.TYPE, types.contains("WORK") ? StructuredPostal.TYPE_WORK
                            : types.contains("HOME") ? StructuredPostal.TYPE_HOME : StructuredPostal.TYPE_OTHER);
                    break;
                }
                case "ORG": {
                    final String[] parts = splitComponents(rawValue);
                    // Whichever of ORG and TITLE comes first creates the row. A later ORG
                    // overwrites the company and department values.
                    if (organization == null) {
                        organization = newOrganizationRow(data);
                    }
                    putIfPresent(organization, Organization.COMPANY, parts, 0);
                    putIfPresent(organization, Organization.DEPARTMENT, parts, 1);
                    break;
                }
                case "TITLE":
                    if (organization == null) {
                        organization = newOrganizationRow(data);
                    }
                    organization.put(Organization.TITLE, unescape(rawValue));
                    break;
                case "URL": {
                    final ContentValues row = addRow(data, Website.CONTENT_ITEM_TYPE);
                    row.put(Website.URL, unescape(rawValue));
                    row.put(Website.TYPE, types.contains("WORK") ? Website.TYPE_WORK
                            : types.contains("HOME") ? Website.TYPE_HOME : Website.TYPE_OTHER);
                    break;
                }
                case "NOTE":
                    addRow(data, Note.CONTENT_ITEM_TYPE).put(Note.NOTE, unescape(rawValue));
                    break;
                case "NICKNAME":
                    addRow(data, Nickname.CONTENT_ITEM_TYPE).put(Nickname.NAME, unescape(rawValue));
                    break;
                case "BDAY": {
                    final ContentValues row = addRow(data, Event.CONTENT_ITEM_TYPE);
                    // The date is stored as written, without reformatting.
                    row.put(Event.START_DATE, unescape(rawValue));
                    row.put(Event.TYPE, Event.TYPE_BIRTHDAY);
                    break;
                }
                default:
                    // BEGIN, END, VERSION and the properties the editor has no field for.
                    break;
            }
        }

        // An empty FN falls back to the name built from N. No name extra is put when both are
        // empty.
        final String displayName = formattedName != null && !formattedName.isEmpty() ? formattedName : structuredName;
        if (displayName != null && !displayName.isEmpty()) {
            intent.putExtra(ContactsContract.Intents.Insert.NAME, displayName);
        }
        return data;
    }

    /** Adds a data row of the given kind to the rows and returns it to be filled. */
    private static ContentValues addRow(ArrayList<ContentValues> data, String mimeType) {
        final ContentValues row = new ContentValues();
        // Every row carries its MIMETYPE so the editor knows its kind. The row is already in the
        // list, so callers fill it after this returns.
        row.put(ContactsContract.Data.MIMETYPE, mimeType);
        data.add(row);
        return row;
    }

    private static ContentValues newOrganizationRow(ArrayList<ContentValues> data) {
        final ContentValues row = addRow(data, Organization.CONTENT_ITEM_TYPE);
        // Organization rows are always typed as work.
        row.put(Organization.TYPE, Organization.TYPE_WORK);
        return row;
    }

    private static void putIfPresent(ContentValues row, String key, String[] parts, int index) {
        // Leaves the key unset when the component is absent or empty, rather than storing an empty
        // string.
        if (index < parts.length && !parts[index].isEmpty()) {
            row.put(key, parts[index]);
        }
    }

    private static int phoneType(ArrayList<String> types) {
        final boolean work = types.contains("WORK");
        final boolean home = types.contains("HOME");
        // FAX is checked first, then CELL, then PAGER, so "WORK,CELL" gives TYPE_WORK_MOBILE and
        // "HOME,FAX" gives TYPE_FAX_HOME.
        if (types.contains("FAX")) {
            return work ? Phone.TYPE_FAX_WORK : home ? Phone.TYPE_FAX_HOME : Phone.TYPE_OTHER_FAX;
        }
        if (types.contains("CELL")) {
            return work ? Phone.TYPE_WORK_MOBILE : Phone.TYPE_MOBILE;
        }
        if (types.contains("PAGER")) {
            return work ? Phone.TYPE_WORK_PAGER : Phone.TYPE_PAGER;
        }
        if (work) {
            return Phone.TYPE_WORK;
        }
        if (home) {
            return Phone.TYPE_HOME;
        }
        // MAIN or PREF counts only when neither WORK nor HOME is present.
        if (types.contains("MAIN") || types.contains("PREF")) {
            return Phone.TYPE_MAIN;
        }
        return Phone.TYPE_OTHER;
    }

    /**
     * Joins folded lines: a line starting with a blank continues the previous one, and in
     * quoted-printable values a line ending with "=" continues on the next.
     */
    private static ArrayList<String> unfold(String vCard) {
        final ArrayList<String> lines = new ArrayList<>();
        StringBuilder current = null;
        boolean softBreak = false;
        // Accepts CRLF, lone CR and lone LF line ends.
        for (String line : vCard.split("\r\n|\r|\n")) {
            if (current != null && softBreak) {
                // Removes the trailing "=" and appends the next line whole, blanks included.
                // "NOTE;ENCODING=QUOTED-PRINTABLE:ab=" followed by "cd" becomes "...:abcd".
                current.setLength(current.length() - 1);
                current.append(line);
            } else if (current != null && !line.isEmpty() && (line.charAt(0) == ' ' || line.charAt(0) == '\t')) {
                // A folded line loses only its single leading blank or tab.
                current.append(line.substring(1));
            } else {
                if (current != null) {
                    lines.add(current.toString());
                }
                current = new StringBuilder(line);
            }
            final String text = current.toString();
            // The test runs on the whole logical line so far, so "QUOTED-PRINTABLE" anywhere in
            // it, the value included, enables soft breaks.
            softBreak = text.toUpperCase(Locale.US).contains("QUOTED-PRINTABLE") && text.endsWith("=");
        }
        if (current != null) {
            // Adds the last logical line, which no later line closed.
            lines.add(current.toString());
        }
        return lines;
    }

    /** The colon that ends the name and parameters, skipping those inside quoted parameters. */
    private static int indexOfValueColon(String line) {
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            final char c = line.charAt(i);
            if (c == '"') {
                // Quotes toggle the state, so in X;LABEL="a:b":v the colon inside the quotes is
                // skipped.
                quoted = !quoted;
            } else if (c == ':' && !quoted) {
                return i;
            }
        }
        return -1;
    }

    /** Splits a structured value at the unescaped semicolons and unescapes each component. */
    private static String[] splitComponents(String value) {
        final ArrayList<String> parts = new ArrayList<>();
        final StringBuilder current = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length()) {
                // Keeps the backslash with the escaped character so that "\;" is not a separator;
                // unescape removes it afterwards.
                current.append(c).append(value.charAt(++i));
            } else if (c == ';') {
                // Each component is unescaped and trimmed: "Main St\; Apt 2; Town" gives "Main St;
                // Apt 2" and "Town".
                parts.add(unescape(current.toString()).trim());
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        // The last component is always added, so "" gives one empty part and "a;" gives "a" and
        // "".
        parts.add(unescape(current.toString()).trim());
        return parts.toArray(new String[0]);
    }

    private static String unescape(String value) {
        final StringBuilder builder = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length()) {
                final char next = value.charAt(++i);
                // "\n" or "\N" becomes a newline, and any other escaped character stands for
                // itself, so "\," gives ",". A lone trailing backslash is kept as is.
                builder.append(next == 'n' || next == 'N' ? '\n' : next);
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    private static String decodeQuotedPrintable(String value, String charset) {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            // Only "=" followed by two hex digits is decoded; any other character is written as it
            // stands. In UTF-8, "=C3=A9" decodes to "é".
            if (c == '=' && i + 2 < value.length() && isHex(value.charAt(i + 1)) && isHex(value.charAt(i + 2))) {
                bytes.write(Integer.parseInt(value.substring(i + 1, i + 3), 16));
                // Together with the loop's own increment, this steps past both hex digits.
                i += 2;
            } else {
                bytes.write(c);
            }
        }
        Charset decoding;
        try {
            decoding = Charset.forName(charset);
        } catch (RuntimeException e) {
            decoding = Charset.forName("UTF-8");
        }
        return new String(bytes.toByteArray(), decoding);
    }

    private static boolean isHex(char c) {
        // Character.digit returns -1 for a character that is not a base-16 digit.
        return Character.digit(c, 16) >= 0;
    }
}
