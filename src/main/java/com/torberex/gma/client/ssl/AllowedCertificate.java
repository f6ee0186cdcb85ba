/*
 * Holds a certificate approval as an id, a subject name and a domain, and can travel through a
 * Parcel. compare decides whether two approvals refer to the same name on the same domain,
 * ignoring the id. The parcel form is a three-string array of id, name and domain, written by
 * writeToParcel and read back in that order by the Parcel constructor.
 */
package com.torberex.gma.client.ssl;

import android.os.Parcel;
import android.os.Parcelable;

import com.torberex.gma.core.android.Log;

public class AllowedCertificate implements Parcelable {

  /**
   * Left at 0 by the two-argument constructor.
   */
  private long mId;

  private String mName;

  private String mDomain;

  public AllowedCertificate(final long id, final String name, final String domain) {
    Log.v("public AllowedCertificate(id='", id, "', name='", name, "', domain='", domain, "')");

    this.mId = id;
    this.mName = name;
    this.mDomain = domain;
  }

  public AllowedCertificate(final String name, final String domain) {
    Log.v("public AllowedCertificate(name='", name, "', domain='", domain, "')");

    this.mName = name;
    this.mDomain = domain;
  }

  public String getName() {
    return this.mName;
  }

  public String getDomain() {
    return this.mDomain;
  }

  public long getId() {
    return this.mId;
  }

  /**
   * Expects the three-element layout from writeToParcel, with the array length matching the
   * written one; a non-numeric or null first element makes Long.valueOf throw
   * NumberFormatException.
   */
  protected AllowedCertificate(final Parcel in) {
    Log.v("protected AllowedCertificate(in='", in, "')");

    final String[] data = new String[3];
    in.readStringArray(data);
    this.mId = Long.valueOf(data[0]);
    this.mName = data[1];
    this.mDomain = data[2];
  }

  public static final Creator<AllowedCertificate> CREATOR = new Creator<AllowedCertificate>() {

    @Override
    public AllowedCertificate createFromParcel(final Parcel in) {
      Log.v("public AllowedCertificate createFromParcel(in='", in, "')");

      return new AllowedCertificate(in);
    }

    @Override
    public AllowedCertificate[] newArray(final int size) {
      return new AllowedCertificate[size];
    }

  };

  /**
   * [Android] Describe the kinds of special objects contained in this Parcelable's marshaled representation
   *
   * @return always zero
   * @see android.os.Parcelable#describeContents()
   */
  public int describeContents() {
    Log.v("public int describeContents()");

    return 0;
  }

  /**
   * Flatten this object in to a Parcel.
   *
   * @param dest Parcel in which the certificate's data is written
   * @param flags additional flags about how the object should be written
   */
  @Override
  public void writeToParcel(final Parcel dest, final int flags) {
    Log.v("public void writeToParcel(dest='", dest, "', flags='", flags, "')");

    // The id is written as decimal text so the whole record fits one string array.
    final String[] data = {
            String.valueOf(this.mId),
            this.mName,
            this.mDomain
    };
    dest.writeStringArray(data);
  }

  /**
   * Matches on name and domain only, so an entry carrying a database id still equals one built
   * from a live certificate. A null name or domain in the argument gives false, and a null
   * argument throws NullPointerException.
   */
  public boolean compare(final AllowedCertificate allowedCertificate) {
    Log.v("public boolean compare(allowedCertificate='", allowedCertificate, "')");

    return (allowedCertificate.getName() != null)
            && allowedCertificate.getName().equals(this.mName)
            && (allowedCertificate.getDomain() != null)
            && allowedCertificate.getDomain().equals(this.mDomain);
  }

}
