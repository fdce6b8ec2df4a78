package com.calsanix.reader.myid;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * The MYKAD class representation of MyKad information
 * such as name, DOB, POB, card number, etc.
 */
public class MYKAD {
    /**
     * Any field may be null. Every String getter turns null into an empty string, while the date
     * getters return null.
     */
    private final String name;
    private final String gmpcName;
    private final String kptName;
    private final String icNo;
    private final String oldIcNo;
    private final String dob;
    private final String pob;
    private final String gender;
    private final String citizenship;
    private final String issueDate;
    private final String race;
    private final String religion;
    private final String address1;
    private final String address2;
    private final String address3;
    private final String postcode;
    private final String city;
    private final String state;
    
    /**
     * The parameter order ends with city, state, postcode, which differs from the field order.
     * Callers must follow the parameter order, or the three values get swapped.
     */
    MYKAD(String name, String gmpcName, String kptName, String icNo,
    		String oldIcNo, String dob, String pob, String gender,
    		String citizenship, String issueDate, String race, String religion,
    		String address1, String address2, String address3, String city, String state, String postcode) 
    {
    	this.name = name;
    	this.gmpcName = gmpcName;
    	this.kptName = kptName;
    	this.icNo = icNo;
    	this.oldIcNo = oldIcNo;
    	this.dob = dob;
    	this.pob = pob;
    	this.gender = gender;
    	this.citizenship = citizenship;
    	this.issueDate = issueDate;
    	this.race = race;
    	this.religion = religion;
    	this.address1 = address1;
    	this.address2 = address2;
    	this.address3 = address3;
    	this.postcode = postcode;
    	this.city = city;
    	this.state = state;
    }
    
    /**
     * Retrieve MyKad owner name
     * 
     * @return The owner name
     * 
     */
    public String getName() {
		// Each call builds a new empty String, so callers never get null. Test with isEmpty or
		// equals, not ==.
		return name == null ? new String("") : name ;
	}

    /**
     * Retrieve MyKad GMPC name
     * 
     * @return The GMPC name
     * 
     */
    public String getGmpcName() {
		return gmpcName == null ? new String("") : gmpcName ;
	}

    /**
     * Retrieve MyKad KPT name
     * 
     * @return The KPT name
     * 
     */
    public String getKptName() {
		return kptName == null ? new String("") : kptName ;
	}

    /**
     * Retrieve MyKad card number
     * 
     * @return The card number
     * 
     */
    public String getIcNo() {
		return icNo == null ? new String("") : icNo ;
	}

    /**
     * Retrieve old card number
     * 
     * @return The old card number
     * 
     */
    public String getOldIcNo() {
		return oldIcNo == null ? new String("") : oldIcNo ;
	}

    /**
     * Retrieve MyKad DOB
     * 
     * @return The DOB
     * 
     */
    public Date getDob() {
    	// Null is returned both when the value is absent and when it fails to parse, so callers
    	// cannot tell the two apart.
    	if (dob == null) {
    		return null;
    	}
    	try {
    		// A new formatter is built per call because SimpleDateFormat instances are not
    		// thread-safe. It expects date-only text such as "1990-05-21".
    		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        	// Dates are read as GMT+8 midnight, so "1990-05-21" becomes 1990-05-20T16:00Z. Shown
        	// in a zone west of GMT+8, the date can appear a day earlier.
        	formatter.setTimeZone(TimeZone.getTimeZone("GMT+8"));
			// The formatter is lenient, so "2020-13-01" rolls over to 2021-01-01 instead of
			// failing. Text after a valid leading date is ignored.
			return formatter.parse(dob);
		} catch (Exception e) {
			return null;
		}
	}

    /**
     * Retrieve MyKad POB
     * 
     * @return The POB
     * 
     */
    public String getPob() {
		return pob == null ? new String("") : pob ;
	}

    /**
     * Retrieve MyKad gender
     * 
     * @return The gender
     * 
     */
    public String getGender() {
		return gender == null ? new String("") : gender ;
	}

    /**
     * Retrieve MyKad citizenship
     * 
     * @return The citizenship
     * 
     */
    public String getCitizenship() {
		return citizenship == null ? new String("") : citizenship ;
	}

    /**
     * Retrieve MyKad card issue date
     * 
     * @return The card issue date
     * 
     */
    public Date getIssueDate() {
    	// This follows the same rules as getDob: null for absent or unparseable text, read as
    	// GMT+8.
    	if (issueDate == null) {
    		return null;
    	}
    	try {
    		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        	formatter.setTimeZone(TimeZone.getTimeZone("GMT+8"));
			return formatter.parse(issueDate);
		} catch (Exception e) {
			return null;
		}
	}

    /**
     * Retrieve MyKad race
     * 
     * @return The race
     * 
     */
    public String getRace() {
		return race == null ? new String("") : race ;
	}

    /**
     * Retrieve MyKad religion
     * 
     * @return The religion
     * 
     */
    public String getReligion() {
		return religion == null ? new String("") : religion ;
	}

    /**
     * Retrieve MyKad address line 1
     * 
     * @return The address line 1
     * 
     */
    public String getAddress1() {
		return address1 == null ? new String("") : address1 ;
	}

    /**
     * Retrieve MyKad address line 2
     * 
     * @return The address line 2
     * 
     */
    public String getAddress2() {
		return address2 == null ? new String("") : address2 ;
	}

    /**
     * Retrieve MyKad address line 3
     * 
     * @return The address line 3
     * 
     */
    public String getAddress3() {
		return address3 == null ? new String("") : address3 ;
	}

    /**
     * Retrieve MyKad post code
     * 
     * @return The post code
     * 
     */
    public String getPostCode() {
		return postcode == null ? new String("") : postcode ;
	}

    /**
     * Retrieve MyKad city
     * 
     * @return The city
     * 
     */
    public String getCity() {
		return city == null ? new String("") : city ;
	}

    /**
     * Retrieve MyKad state
     * 
     * @return The state
     * 
     */
    public String getState() {
		return state == null ? new String("") : state ;
	}
}
