package com.calsanix.reader.myid;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * The MYKID class representation of MyKid information
 * such as name, DOB, POB, card number, etc.
 */
public class MYKID {
	/**
	 * Any field may be null. The String getters map null to an empty string, and the two date
	 * getters return null.
	 */
	private final String name;
	private final String icNo;
	private final String birthCertNo;
	private final String gender;
	private final String citizenship;
	private final String registrationDate;
	private final String pob;
	private final String dob;
	private final String address1;
	private final String address2;
	private final String address3;
	private final String postcode;
	private final String city;
	private final String state;
	private final String fatherName;
	private final String fatherIcNo;
	private final String fatherResidentType;
	private final String fatherRace;
	private final String fatherReligion;
	private final String motherName;
	private final String motherIcNo;
	private final String motherResidentType;
	private final String motherRace;
	private final String motherReligion;

	/**
	 * Here postcode comes before city and state, unlike the MYKAD constructor. Callers must follow
	 * this class's own parameter order.
	 */
	MYKID(String name, String icNo, String birthCertNo, String gender, String citizenship, String registrationDate,
		  String pob, String dob, String address1, String address2, String address3, String postcode, String city,
		  String state, String fatherName, String fatherIcNo, String fatherResidentType, String fatherRace,
		  String fatherReligion, String motherName, String motherIcNo, String motherResidentType, String motherRace,
		  String motherReligion) {
		this.name = name;
		this.icNo = icNo;
		this.birthCertNo = birthCertNo;
		this.gender = gender;
		this.citizenship = citizenship;
		this.registrationDate = registrationDate;
		this.pob = pob;
		this.dob = dob;
		this.address1 = address1;
		this.address2 = address2;
		this.address3 = address3;
		this.postcode = postcode;
		this.city = city;
		this.state = state;
		this.fatherName = fatherName;
		this.fatherIcNo = fatherIcNo;
		this.fatherResidentType = fatherResidentType;
		this.fatherRace = fatherRace;
		this.fatherReligion = fatherReligion;
		this.motherName = motherName;
		this.motherIcNo = motherIcNo;
		this.motherResidentType = motherResidentType;
		this.motherRace = motherRace;
		this.motherReligion = motherReligion;
	}
	
	/**
     * Retrieve MyKid name
     * 
     * @return The name
     * 
     */
	public String getName() {
		// A new empty String replaces null, so comparisons must use equals or isEmpty rather than
		// ==.
		return name == null ? new String("") : name;
	}

	/**
     * Retrieve MyKid card number
     *
     * @return The card number
     *
     */
	public String getIcNo() {
		return icNo == null ? new String("") : icNo;
	}

	/**
     * Retrieve MyKid birth certificate number
     *
     * @return The birth certificate number
     *
     */
	public String getBirthCertNo() {
		return birthCertNo == null ? new String("") : birthCertNo;
	}

	/**
     * Retrieve MyKid gender
     *
     * @return The gender
     *
     */
	public String getGender() {
		return gender == null ? new String("") : gender;
	}

	/**
     * Retrieve MyKid citizenship
     *
     * @return The citizenship
     *
     */
	public String getCitizenship() {
		return citizenship == null ? new String("") : citizenship;
	}

	/**
     * Retrieve MyKid registration date
     *
     * @return The registration date
     *
     */
	public Date getRegistrationDate() {
		// Null is returned both for an absent value and for a parse failure.
		if (registrationDate == null) {
			return null;
		}
		try {
			// This expects date-only text such as "2015-03-09". Parsing is lenient, so
			// out-of-range months or days roll over instead of failing.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			// "2015-03-09" is read as GMT+8 midnight, which is 2015-03-08T16:00Z.
			formatter.setTimeZone(TimeZone.getTimeZone("GMT+8"));
			return formatter.parse(registrationDate);
		} catch (Exception e) {
			return null;
		}
	}

	/**
     * Retrieve MyKid POB
     *
     * @return The POB
     *
     */
	public String getPob() {
		return pob == null ? new String("") : pob;
	}

	/**
     * Retrieve MyKid DOB
     *
     * @return The DOB
     *
     */
	public Date getDob() {
		// Null is returned for an absent value and for any text the pattern below rejects.
		if (dob == null) {
			return null;
		}
		try {
			// Unlike the registration date and the MYKAD dates, this pattern needs a time part,
			// such as "2015-03-09 00:00:00". Date-only text like "2015-03-09" fails to parse and
			// yields null.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			formatter.setTimeZone(TimeZone.getTimeZone("GMT+8"));
			// "2015-03-09 00:00:00" is read as GMT+8, giving 2015-03-08T16:00Z.
			return formatter.parse(dob);
		} catch (Exception e) {
			return null;
		}
	}

	/**
     * Retrieve MyKid address line 1
     *
     * @return The address line 1
     *
     */
	public String getAddress1() {
		return address1 == null ? new String("") : address1;
	}

	/**
     * Retrieve MyKid address line 2
     *
     * @return The address line 2
     *
     */
	public String getAddress2() {
		return address2 == null ? new String("") : address2;
	}

	/**
     * Retrieve MyKid address line 3
     *
     * @return The address line 3
     *
     */
	public String getAddress3() {
		return address3 == null ? new String("") : address3;
	}

	/**
     * Retrieve MyKid post code
     *
     * @return The post code
     *
     */
	public String getPostcode() {
		// The name is spelled getPostcode here but getPostCode in MYKAD, so shared calling code
		// cannot use one method name for both.
		return postcode == null ? new String("") : postcode;
	}

	/**
     * Retrieve MyKid city
     *
     * @return The city
     *
     */
	public String getCity() {
		return city == null ? new String("") : city;
	}

	/**
     * Retrieve MyKid state
     *
     * @return The state
     *
     */
	public String getState() {
		return state == null ? new String("") : state;
	}

	/**
     * Retrieve MyKid father name
     *
     * @return The father name
     *
     */
	public String getFatherName() {
		// All parent getters follow the same rule: an absent value comes back as an empty string,
		// never null.
		return fatherName == null ? new String("") : fatherName;
	}

	/**
     * Retrieve MyKid father card number
     *
     * @return The father card number
     *
     */
	public String getFatherIcNo() {
		return fatherIcNo == null ? new String("") : fatherIcNo;
	}

	/**
     * Retrieve MyKid father residential type
     *
     * @return The father residential type
     *
     */
	public String getFatherResidentType() {
		return fatherResidentType == null ? new String("") : fatherResidentType;
	}

	/**
     * Retrieve MyKid father race
     *
     * @return The father race
     *
     */
	public String getFatherRace() {
		return fatherRace == null ? new String("") : fatherRace;
	}

	/**
     * Retrieve MyKid father religion
     *
     * @return The father religion
     *
     */
	public String getFatherReligion() {
		return fatherReligion == null ? new String("") : fatherReligion;
	}

	/**
     * Retrieve MyKid mother name
     *
     * @return The mother name
     *
     */
	public String getMotherName() {
		return motherName == null ? new String("") : motherName;
	}

	/**
     * Retrieve MyKid mother card number
     *
     * @return The mother card number
     *
     */
	public String getMotherIcNo() {
		return motherIcNo == null ? new String("") : motherIcNo;
	}

	/**
     * Retrieve MyKid mother residential type
     *
     * @return The mother residential type
     *
     */
	public String getMotherResidentType() {
		return motherResidentType == null ? new String("") : motherResidentType;
	}

	/**
     * Retrieve MyKid mother race
     *
     * @return The mother race
     *
     */
	public String getMotherRace() {
		return motherRace == null ? new String("") : motherRace;
	}

	/**
     * Retrieve MyKid mother religion
     *
     * @return The mother religion
     *
     */
	public String getMotherReligion() {
		return motherReligion == null ? new String("") : motherReligion;
	}
}
