package com.lorlalix.handymen.standin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Stand-in for the app's web service, HandyMenWebService.asmx, which cannot be had from here. It
 * answers every method the app calls from the state it keeps in memory: accounts, the phone codes it
 * "sends", jobs with their responses, schedules and their edits, ratings, team members, feedback.
 * SoapEndpoint hands it the body element's name and parameters; a reply is a String, or a List of
 * Strings for a string array. Records are ";"-joined in the field order the app's callers split.
 *
 * Codes: "1" done, "0" refused by a rule, "3" an unknown account, job or schedule or a value that
 * does not parse, "4" an ID that fails the check or a handyman that cannot be rated,
 * "AlreadyRegistered" an existing account or member. PostNewJob answers "E" for an error.
 *
 * What it cannot do from here it keeps for the run to read: the SMS codes (codeFor, sentSms) and
 * the e-mails (sentMail).
 */
public class HandyMenWebService {

	public static class Account {
		public String id, type, firstName, surname, gender, dob, facebookID, cellNo, email;
		public String companyName, profession, postalAddress, nationalID, qualifications, languages, age;
		public String cash = "0", mobile = "0", transfer = "0", isEmergency = "0";
	}

	public static class Job {
		public String id, trade, userID, gpsLocation, address, details, photo, isEmergency, value, service, city,
				imageSize, date;
		public boolean open = true;
		/** The handymen that accepted it, in order. */
		public List<String> accepted = new ArrayList<String>();
	}

	public static class Schedule {
		public String jobID, eventName, address, gpsLocation, note, theDate, theTime, handymanID, handymanName,
				userID, userName, phone, javaTime;
	}

	public static class Edit {
		public String id, jobID, oldDate, oldTime, editor, wasDateChanged, wasTimeChanged;
	}

	public static class Rating {
		public String id, handymanID, userID, comment, date;
		public double value, service, quality;
		long time;
	}

	public static class Member {
		public String memberID, handymanID, firstName, surname, position;
	}

	static final String[] VULGAR = { "fuck", "shit", "bitch", "bastard", "asshole", "cunt", "dickhead", "whore", "slut" };

	final String pictures;
	final Random random = new Random();

	final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	final Map<String, String> codes = new HashMap<String, String>();
	final Set<String> verified = new HashSet<String>();
	final Map<String, Job> jobs = new LinkedHashMap<String, Job>();
	final Map<String, Schedule> schedules = new LinkedHashMap<String, Schedule>();
	final List<Edit> edits = new ArrayList<Edit>();
	final List<Rating> ratings = new ArrayList<Rating>();
	final Map<String, Member> members = new LinkedHashMap<String, Member>();
	final List<String> feedback = new ArrayList<String>();
	final List<String> sms = new ArrayList<String>();
	final List<String> mail = new ArrayList<String>();
	int nextJobID = 1, nextEditID = 1, nextRatingID = 1;

	/** pictures: the base of the picture links, e.g. "http://127.0.0.1:40000/lorlalix.handymen/". */
	public HandyMenWebService(String pictures) {
		this.pictures = pictures;
	}

	/** Runs one method with its parameters (a nil one is ""); null for a method it does not have. */
	public synchronized Object call(String method, Map<String, String> p) {
		switch (method) {
		case "PreRegisterAccount":
			return preRegisterAccount(p.get("countryCode"), p.get("phoneNumber"));
		case "VerifyPhoneNumber":
			return verifyPhoneNumber(p.get("phoneCombo"), p.get("confCode"));
		case "VerifyPhoneNumberForEdit":
			return verifyPhoneNumberForEdit(p.get("userID"), p.get("phoneCombo"), p.get("confCode"));
		case "VerifyID":
			return verifyID(p.get("idNumber"));
		case "RegisterUserAccount":
			return register("user", p);
		case "RegisterHandymanAccount":
			return register("handy", p);
		case "SendContractEmail":
			return sendContractEmail(p.get("emailAd"));
		case "EditHomeUserDetails":
			return editHomeUserDetails(p);
		case "EditHandymanDetails":
			return editHandymanDetails(p);
		case "PostNewJob":
			return postNewJob(p);
		case "GetMyJobResponses":
			return getMyJobResponses(p.get("jobIDList"));
		case "GetMyJobCounts":
			return getMyJobCounts(p.get("jobIDList"));
		case "StopBroadcast":
			return stopBroadcast(p.get("jobID"));
		case "GetNewJobs":
			return getNewJobs(p.get("handymanID"));
		case "AcceptJob":
			return acceptJob(p.get("handymanID"), p.get("jobID"));
		case "AddScheduledJob":
			return addScheduledJob(p.get("jobID"), p);
		case "ScheduleUnbroadcastJob":
			return addScheduledJob(null, p);
		case "GetHandymanContactDetails":
			return getHandymanContactDetails(p.get("handymanID"));
		case "GetMyUserScheduledJobs":
			return getMyUserScheduledJobs(p.get("userID"));
		case "GetMyHandymanScheduledJobs":
			return getMyHandymanScheduledJobs(p.get("userID"));
		case "GetJobEdits":
			return getJobEdits(p.get("jobIDList"), p.get("userID"));
		case "EditAJobSchedule":
			return editAJobSchedule(p.get("editor"), p.get("jobID"), p.get("newDate"), p.get("newTime"), p.get("javaTime"));
		case "CancelScheduledJob":
			return cancelScheduledJob(p.get("editor"), p.get("jobID"));
		case "RefreshContacts":
			return refreshContacts(p.get("contactList"));
		case "GetHandymanAttributes":
			return getHandymanAttributes(p.get("handymanID"));
		case "GetHandymanReviews":
			return getHandymanReviews(p.get("returnCount"), p.get("handymanID"));
		case "GetTeamMembers":
			return getTeamMembers(p.get("handymanID"));
		case "SaveTeamMember":
			return saveTeamMember(p);
		case "DeleteTeamMember":
			return deleteTeamMember(p.get("memberID"));
		case "RateHandyman":
			return rateHandyman(p);
		case "PostFeedback":
			return postFeedback(p.get("userID"), p.get("comment"));
		}
		return null;
	}

	// ===== Accounts =====

	/** Makes a code for the number and "sends" it; "AlreadyRegistered" when the number has an account. */
	String preRegisterAccount(String countryCode, String phoneNumber) {
		String cCode = s(countryCode).trim().replace("+", "");
		String number = s(phoneNumber).trim();
		if (number.startsWith("0")) {
			number = number.substring(1);
		}
		if (!cCode.matches("[0-9]{1,4}") || !number.matches("[0-9]{7,12}")) {
			return "0";
		}
		String phoneCombo = cCode + number;
		String code = String.format(Locale.US, "%04d", random.nextInt(10000));
		codes.put(phoneCombo, code);
		sms.add(phoneCombo + ": Your Handymen confirmation code is " + code);
		return accounts.containsKey(phoneCombo) ? "AlreadyRegistered" : "1";
	}

	/** "1" when the code is the one sent to the number (which is then verified), else "0". */
	String verifyPhoneNumber(String phoneCombo, String confCode) {
		String combo = s(phoneCombo).trim();
		if (!codeMatches(combo, confCode)) {
			return "0";
		}
		codes.remove(combo);
		verified.add(combo);
		return "1";
	}

	/** Moves the account to the new number (sent as typed) once its code is confirmed. */
	String verifyPhoneNumberForEdit(String userID, String phoneCombo, String confCode) {
		Account account = accounts.get(s(userID).trim());
		if (account == null) {
			return "3";
		}
		String combo = s(phoneCombo).replaceAll("[^0-9]", "");
		if (combo.startsWith("0")) {
			combo = "263" + combo.substring(1);
		} else if (!combo.startsWith("263")) {
			combo = "263" + combo;
		}
		if (!codeMatches(combo, confCode) || (accounts.containsKey(combo) && accounts.get(combo) != account)) {
			return "0";
		}
		codes.remove(combo);
		verified.add(combo);
		rename(account.id, combo);
		return "1";
	}

	boolean codeMatches(String phoneCombo, String confCode) {
		String code = codes.get(phoneCombo);
		return code != null && code.equals(s(confCode).trim());
	}

	/** A national ID of the form 63-123456A78 (two digits, six or seven digits, a letter, two digits). */
	String verifyID(String idNumber) {
		String id = s(idNumber).toUpperCase(Locale.US).replace("-", "").replace(" ", "");
		return id.matches("[0-9]{2}[0-9]{6,7}[A-Z][0-9]{2}") ? "1" : "4";
	}

	/** A verified number that has no account yet gets one of the type; handymen keep all their fields. */
	String register(String type, Map<String, String> p) {
		String id = s(p.get("phoneCombo")).trim();
		if (id.isEmpty()) {
			return "3";
		}
		if (accounts.containsKey(id)) {
			return "AlreadyRegistered";
		}
		if (!verified.contains(id)) {
			return "0";
		}
		Account a = new Account();
		a.id = id;
		a.type = type;
		a.firstName = p.get("firstName");
		a.surname = p.get("surname");
		a.gender = p.get("gender");
		a.dob = p.get("dob");
		a.facebookID = p.get("facebookID");
		a.cellNo = p.get("cellNo");
		a.email = p.get("email");
		if (type.equals("handy")) {
			a.companyName = unescape(p.get("companyName"));
			a.profession = unescape(p.get("profession"));
			a.postalAddress = unescape(p.get("postalAddress"));
			a.nationalID = p.get("nationalID");
			a.qualifications = unescape(p.get("qualifications"));
			a.languages = unescape(p.get("languages"));
			a.age = p.get("age");
			a.cash = flag(p.get("payTypeCash"));
			a.mobile = flag(p.get("payTypeMobile"));
			a.transfer = flag(p.get("payTypeTransfer"));
			a.isEmergency = flag(p.get("isEmergency"));
		}
		accounts.put(id, a);
		return "1";
	}

	String sendContractEmail(String emailAd) {
		String to = s(emailAd).trim();
		if (!to.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			return "3";
		}
		mail.add(to + ": Your Handymen service contract");
		return "1";
	}

	String editHomeUserDetails(Map<String, String> p) {
		Account a = accounts.get(s(p.get("phoneCombo")).trim());
		if (a == null) {
			return "3";
		}
		a.firstName = p.get("firstName");
		a.surname = p.get("surname");
		a.email = p.get("email");
		return "1";
	}

	String editHandymanDetails(Map<String, String> p) {
		Account a = handyman(p.get("phoneCombo"));
		if (a == null) {
			return "3";
		}
		a.firstName = p.get("firstName");
		a.surname = p.get("surname");
		a.companyName = p.get("companyName");
		a.qualifications = p.get("qualifications");
		a.languages = p.get("languages");
		a.isEmergency = flag(p.get("isEmergency"));
		a.email = p.get("email");
		a.cash = flag(p.get("cashPay"));
		a.mobile = flag(p.get("mobilePay"));
		a.transfer = flag(p.get("transferPay"));
		return "1";
	}

	// ===== Jobs =====

	/** A new job, or the rebroadcast of one of the user's jobs (isRebroadcast = its ID), which it replaces. */
	String postNewJob(Map<String, String> p) {
		String userID = s(p.get("userID")).trim();
		String trade = s(p.get("requiredTrade")).trim();
		String rebroadcast = s(p.get("isRebroadcast")).trim();
		if (!accounts.containsKey(userID) || trade.isEmpty()) {
			return "E";
		}
		if (!rebroadcast.isEmpty() && !rebroadcast.equals("false")) {
			Job old = jobs.get(rebroadcast);
			if (old == null || !old.userID.equals(userID)) {
				return "E";
			}
			old.open = false;
		}
		Job j = new Job();
		j.id = String.valueOf(nextJobID++);
		j.trade = trade;
		j.userID = userID;
		j.gpsLocation = p.get("gpsLocation");
		j.address = unescape(p.get("physicalAddress"));
		j.details = unescape(p.get("jobDetails"));
		j.photo = p.get("photoURL");
		j.isEmergency = flag(p.get("isEmergency"));
		j.value = p.get("value");
		j.service = p.get("service");
		j.city = p.get("city");
		j.imageSize = p.get("imageSize");
		j.date = new SimpleDateFormat("MM/dd/yy", Locale.US).format(new Date());
		jobs.put(j.id, j);
		return counts(j);
	}

	/** The responses to the listed jobs, all of them on every call (the app keeps each one once). */
	List<String> getMyJobResponses(String jobIDList) {
		List<String> result = new ArrayList<String>();
		for (String jobID : ids(jobIDList)) {
			Job j = jobs.get(jobID);
			if (j == null) {
				continue;
			}
			for (String handymanID : j.accepted) {
				Account h = accounts.get(handymanID);
				if (h == null) {
					continue;
				}
				result.add(record(j.id, h.id, h.firstName + " " + h.surname, or(h.companyName, "-"), rating(h),
						isNew(h), h.isEmergency, pictures + "profile_pictures/" + h.id, h.cellNo));
			}
		}
		return result;
	}

	List<String> getMyJobCounts(String jobIDList) {
		List<String> result = new ArrayList<String>();
		for (String jobID : ids(jobIDList)) {
			Job j = jobs.get(jobID);
			if (j != null) {
				result.add(counts(j));
			}
		}
		return result;
	}

	String stopBroadcast(String jobID) {
		Job j = jobs.get(s(jobID).trim());
		if (j == null) {
			return "3";
		}
		j.open = false;
		return "1";
	}

	/** The open jobs of the handyman's trade, posted by others, all of them on every call (the app keeps each one once). */
	List<String> getNewJobs(String handymanID) {
		List<String> result = new ArrayList<String>();
		Account h = handyman(handymanID);
		if (h == null) {
			return result;
		}
		for (Job j : jobs.values()) {
			if (!j.open || !j.trade.equals(s(h.profession).trim()) || j.userID.equals(h.id)) {
				continue;
			}
			Account u = accounts.get(j.userID);
			result.add(record(j.id, j.date, j.address, u == null ? "-" : u.firstName + " " + u.surname, j.details,
					j.city, pictures + "job_attachments/" + or(j.photo, "-"), or(j.imageSize, "0"),
					or(j.gpsLocation, "-"), j.isEmergency, broadcastCount(j), j.accepted.size(), 0));
		}
		return result;
	}

	/** The handyman's response to an open job of his trade. */
	String acceptJob(String handymanID, String jobID) {
		Account h = handyman(handymanID);
		Job j = jobs.get(s(jobID).trim());
		if (h == null || j == null) {
			return "3";
		}
		if (!j.open || !j.trade.equals(s(h.profession).trim()) || j.userID.equals(h.id)) {
			return "0";
		}
		if (!j.accepted.contains(h.id)) {
			j.accepted.add(h.id);
		}
		return "1";
	}

	/** "jobID;total;accepted;rejected": total is the number of handymen of the trade it goes to. */
	String counts(Job j) {
		return record(j.id, broadcastCount(j), j.accepted.size(), 0);
	}

	int broadcastCount(Job j) {
		int count = 0;
		for (Account a : accounts.values()) {
			if ("handy".equals(a.type) && j.trade.equals(s(a.profession).trim()) && !a.id.equals(j.userID)) {
				count++;
			}
		}
		return count;
	}

	// ===== Schedules =====

	/** jobID: the user's broadcast job being scheduled; null for ScheduleUnbroadcastJob, which makes an ID. */
	String addScheduledJob(String jobID, Map<String, String> p) {
		String userID = s(p.get("userID")).trim();
		if (!accounts.containsKey(userID) || handyman(p.get("handymanID")) == null || parseTime(p.get("javaTime")) == null) {
			return "3";
		}
		if (jobID != null) {
			Job j = jobs.get(jobID.trim());
			if (j == null) {
				return "3";
			}
			if (!j.userID.equals(userID) || schedules.containsKey(j.id)) {
				return "0";
			}
			jobID = j.id;
		} else {
			jobID = String.valueOf(nextJobID++);
		}
		Schedule s = new Schedule();
		s.jobID = jobID;
		s.eventName = unescape(p.get("eventName"));
		s.address = unescape(p.get("address"));
		s.gpsLocation = p.get("gpsLocation");
		s.note = unescape(p.get("note"));
		s.theDate = p.get("theDate");
		s.theTime = p.get("theTime");
		s.handymanID = s(p.get("handymanID")).trim();
		s.handymanName = p.get("handymanName");
		s.userID = userID;
		s.userName = p.get("userName");
		s.phone = p.get("phone");
		s.javaTime = p.get("javaTime");
		schedules.put(jobID, s);
		return "1";
	}

	String getHandymanContactDetails(String handymanID) {
		Account h = handyman(handymanID);
		if (h == null) {
			return "3";
		}
		return record(h.firstName, h.surname, or(h.companyName, "-"), pictures + "profile_pictures/" + h.id, h.cellNo,
				rating(h), h.isEmergency, isNew(h), or(h.profession, "-"));
	}

	/** The user's schedules, 20 fields each, with the handyman's picture, company and rating. */
	List<String> getMyUserScheduledJobs(String userID) {
		List<String> result = new ArrayList<String>();
		for (Schedule s : schedules.values()) {
			if (!s.userID.equals(s(userID).trim())) {
				continue;
			}
			Account h = accounts.get(s.handymanID);
			result.add(record(s.jobID, s.eventName, s.address, or(s.gpsLocation, "-"), s.note, s.theDate, s.theTime,
					s.handymanID, s.handymanName, s.userID, s.userName, s.phone, "1", isEdited(s), s.javaTime,
					pictures + "profile_pictures/" + s.handymanID, h == null ? "-" : or(h.companyName, "-"),
					h == null ? "0" : rating(h), h == null ? "0" : h.isEmergency, h == null ? "1" : isNew(h)));
		}
		return result;
	}

	/**
	 * The handyman's schedules, 17 fields each. The name is "event:project" (project: the job's
	 * details, "-" for a job that was not broadcast); the phone and picture are the user's.
	 */
	List<String> getMyHandymanScheduledJobs(String handymanID) {
		List<String> result = new ArrayList<String>();
		for (Schedule s : schedules.values()) {
			if (!s.handymanID.equals(s(handymanID).trim())) {
				continue;
			}
			Account h = accounts.get(s.handymanID);
			Account u = accounts.get(s.userID);
			Job j = jobs.get(s.jobID);
			result.add(record(s.jobID, s.eventName + ":" + (j == null ? "-" : or(j.details, "-")), s.address,
					or(s.gpsLocation, "-"), s.note, s.theDate, s.theTime, s.handymanID, s.handymanName, s.userID,
					s.userName, u == null ? s.userID : u.cellNo, "1", isEdited(s), s.javaTime,
					pictures + "profile_pictures/" + s.userID, h == null ? "-" : or(h.companyName, "-")));
		}
		return result;
	}

	/** Every edit of the listed schedules that the user is a party to. */
	List<String> getJobEdits(String jobIDList, String userID) {
		List<String> result = new ArrayList<String>();
		for (String jobID : ids(jobIDList)) {
			Schedule s = schedules.get(jobID);
			if (s == null || !isParty(s, userID)) {
				continue;
			}
			for (Edit e : edits) {
				if (e.jobID.equals(jobID)) {
					result.add(record(e.jobID, e.oldDate, e.oldTime, e.id, e.editor, e.wasDateChanged, e.wasTimeChanged));
				}
			}
		}
		return result;
	}

	/** Moves a schedule to the new date and time, keeping an edit with the old ones. */
	String editAJobSchedule(String editor, String jobID, String newDate, String newTime, String javaTime) {
		Schedule s = schedules.get(s(jobID).trim());
		if (s == null || parseTime(javaTime) == null) {
			return "3";
		}
		if (!isParty(s, editor)) {
			return "0";
		}
		Edit e = new Edit();
		e.id = String.valueOf(nextEditID++);
		e.jobID = s.jobID;
		e.oldDate = s.theDate;
		e.oldTime = s.theTime;
		e.editor = s(editor).trim();
		e.wasDateChanged = s(s.theDate).trim().equals(s(newDate).trim()) ? "0" : "1";
		e.wasTimeChanged = s(s.theTime).trim().equals(s(newTime).trim()) ? "0" : "1";
		edits.add(e);
		s.theDate = newDate;
		s.theTime = newTime;
		s.javaTime = javaTime;
		return "1";
	}

	String cancelScheduledJob(String editor, String jobID) {
		Schedule s = schedules.get(s(jobID).trim());
		if (s == null) {
			return "3";
		}
		if (!isParty(s, editor)) {
			return "0";
		}
		schedules.remove(s.jobID);
		return "1";
	}

	boolean isParty(Schedule s, String id) {
		return s.userID.equals(s(id).trim()) || s.handymanID.equals(s(id).trim());
	}

	String isEdited(Schedule s) {
		for (Edit e : edits) {
			if (e.jobID.equals(s.jobID)) {
				return "1";
			}
		}
		return "0";
	}

	// ===== Handymen: attributes, ratings, reviews, team =====

	/** The listed handymen's attributes, each followed by the handyman's ID (13 fields). */
	List<String> refreshContacts(String contactList) {
		List<String> result = new ArrayList<String>();
		for (String id : ids(contactList)) {
			Account h = handyman(id);
			if (h != null) {
				result.add(attributes(h) + ";" + h.id);
			}
		}
		return result;
	}

	String getHandymanAttributes(String handymanID) {
		Account h = handyman(handymanID);
		return h == null ? "3" : attributes(h);
	}

	/** rating;qualifications;languages;service;value;quality;cash;mobile;transfer;tradeID;isER;isNew */
	String attributes(Account h) {
		return record(rating(h), h.qualifications, h.languages, average(h, "service"), average(h, "value"),
				average(h, "quality"), h.cash, h.mobile, h.transfer, or(h.profession, "-"), h.isEmergency, isNew(h));
	}

	/** The newest ratings of the handyman that have a comment, at most returnCount of them. */
	List<String> getHandymanReviews(String returnCount, String handymanID) {
		List<String> result = new ArrayList<String>();
		int count;
		try {
			count = Integer.parseInt(s(returnCount).trim());
		} catch (NumberFormatException e) {
			count = Integer.MAX_VALUE;
		}
		for (int i = ratings.size() - 1; i >= 0 && result.size() < count; i--) {
			Rating r = ratings.get(i);
			if (r.handymanID.equals(s(handymanID).trim()) && !s(r.comment).trim().isEmpty()) {
				result.add(record(r.id, r.handymanID, r.userID, r.date, r.comment));
			}
		}
		return result;
	}

	/**
	 * A user rates a handyman once per job that has taken place: "3" for a rating that does not
	 * parse as 0 to 5, "6" for a vulgar comment, "4" when the handyman is unknown or has had no job
	 * with the user that has started, "5" when the user has rated him since that job.
	 */
	String rateHandyman(Map<String, String> p) {
		String handymanID = s(p.get("phoneCombo")).trim();
		String userID = s(p.get("userId")).trim();
		double value, service, quality;
		try {
			value = Double.parseDouble(p.get("valueRating"));
			service = Double.parseDouble(p.get("serviceRating"));
			quality = Double.parseDouble(p.get("qualityRating"));
		} catch (NumberFormatException e) {
			return "3";
		}
		if (!inRange(value) || !inRange(service) || !inRange(quality)) {
			return "3";
		}
		String comment = s(p.get("comment"));
		for (String word : comment.toLowerCase(Locale.US).split("[^a-z]+")) {
			for (String vulgar : VULGAR) {
				if (word.startsWith(vulgar)) {
					return "6";
				}
			}
		}
		if (handyman(handymanID) == null || handymanID.equals(userID)) {
			return "4";
		}
		long now = System.currentTimeMillis();
		long lastJob = -1;
		for (Schedule s : schedules.values()) {
			Date time = parseTime(s.javaTime);
			if (s.userID.equals(userID) && s.handymanID.equals(handymanID) && time != null && time.getTime() <= now) {
				lastJob = Math.max(lastJob, time.getTime());
			}
		}
		if (lastJob < 0) {
			return "4";
		}
		for (Rating r : ratings) {
			if (r.userID.equals(userID) && r.handymanID.equals(handymanID) && r.time >= lastJob) {
				return "5";
			}
		}
		Rating r = new Rating();
		r.id = String.valueOf(nextRatingID++);
		r.handymanID = handymanID;
		r.userID = userID;
		r.value = value;
		r.service = service;
		r.quality = quality;
		r.comment = comment;
		r.time = now;
		r.date = new SimpleDateFormat("MM/dd/yy", Locale.US).format(new Date(now));
		ratings.add(r);
		return "1";
	}

	static boolean inRange(double rating) {
		return rating >= 0 && rating <= 5;
	}

	/** The mean of one kind of rating ("value", "service", "quality"), or of all three; "0" when unrated. */
	String average(Account h, String kind) {
		double sum = 0;
		int n = 0;
		for (Rating r : ratings) {
			if (r.handymanID.equals(h.id)) {
				sum += kind.equals("value") ? r.value : kind.equals("service") ? r.service
						: kind.equals("quality") ? r.quality : (r.value + r.service + r.quality) / 3;
				n++;
			}
		}
		return n == 0 ? "0" : String.format(Locale.US, "%.1f", sum / n);
	}

	String rating(Account h) {
		return average(h, "all");
	}

	/** "1" for a handyman nobody has rated yet. */
	String isNew(Account h) {
		for (Rating r : ratings) {
			if (r.handymanID.equals(h.id)) {
				return "0";
			}
		}
		return "1";
	}

	List<String> getTeamMembers(String handymanID) {
		List<String> result = new ArrayList<String>();
		for (Member m : members.values()) {
			if (m.handymanID.equals(s(handymanID).trim())) {
				result.add(record(m.handymanID, m.memberID, m.firstName, m.surname, m.position,
						pictures + "profile_pictures/" + m.memberID));
			}
		}
		return result;
	}

	String saveTeamMember(Map<String, String> p) {
		Account h = handyman(p.get("handymanID"));
		String memberID = s(p.get("memberID")).trim();
		if (h == null || memberID.isEmpty()) {
			return "3";
		}
		if (members.containsKey(memberID)) {
			return "AlreadyRegistered";
		}
		Member m = new Member();
		m.memberID = memberID;
		m.handymanID = h.id;
		m.firstName = p.get("firstName");
		m.surname = p.get("surname");
		m.position = p.get("position");
		members.put(memberID, m);
		return "1";
	}

	String deleteTeamMember(String memberID) {
		members.remove(s(memberID).trim());
		return "1";
	}

	String postFeedback(String userID, String comment) {
		if (s(comment).trim().isEmpty()) {
			return "3";
		}
		feedback.add(s(userID).trim() + ": " + unescape(comment));
		return "1";
	}

	// ===== Helpers =====

	Account handyman(String id) {
		Account a = accounts.get(s(id).trim());
		return a != null && "handy".equals(a.type) ? a : null;
	}

	/** A changed phone number is a changed account ID: every record that names the old one follows. */
	void rename(String oldID, String newID) {
		Account a = accounts.remove(oldID);
		a.id = newID;
		a.cellNo = newID;
		accounts.put(newID, a);
		for (Job j : jobs.values()) {
			if (j.userID.equals(oldID)) {
				j.userID = newID;
			}
			Collections.replaceAll(j.accepted, oldID, newID);
		}
		for (Schedule s : schedules.values()) {
			if (s.userID.equals(oldID)) {
				s.userID = newID;
			}
			if (s.handymanID.equals(oldID)) {
				s.handymanID = newID;
			}
		}
		for (Edit e : edits) {
			if (e.editor.equals(oldID)) {
				e.editor = newID;
			}
		}
		for (Rating r : ratings) {
			if (r.userID.equals(oldID)) {
				r.userID = newID;
			}
			if (r.handymanID.equals(oldID)) {
				r.handymanID = newID;
			}
		}
		for (Member m : members.values()) {
			if (m.handymanID.equals(oldID)) {
				m.handymanID = newID;
			}
		}
	}

	/** Fields joined by ";"; a null field is "-", and a ";" inside a field becomes ",". */
	static String record(Object... fields) {
		StringBuilder record = new StringBuilder();
		for (int i = 0; i < fields.length; i++) {
			if (i > 0) {
				record.append(';');
			}
			record.append(fields[i] == null ? "-" : fields[i].toString().replace(';', ','));
		}
		return record.toString();
	}

	/** "a;b;" gives a and b. */
	static List<String> ids(String list) {
		List<String> ids = new ArrayList<String>();
		for (String id : s(list).split(";")) {
			if (!id.trim().isEmpty()) {
				ids.add(id.trim());
			}
		}
		return ids;
	}

	static Date parseTime(String javaTime) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
		format.setLenient(false);
		try {
			return format.parse(s(javaTime).trim());
		} catch (ParseException e) {
			return null;
		}
	}

	/** "1", "true" (a Java boolean as sent) give "1"; anything else "0". */
	static String flag(String value) {
		return s(value).trim().equals("1") || s(value).trim().equalsIgnoreCase("true") ? "1" : "0";
	}

	/** The app doubles ' in free text, as for SQL; the text kept has it single again. */
	static String unescape(String text) {
		return text == null ? null : text.replace("''", "'");
	}

	static String or(String value, String empty) {
		return value == null || value.trim().isEmpty() ? empty : value;
	}

	static String s(String value) {
		return value == null ? "" : value;
	}

	// ===== What the run reads =====

	/** The code last sent to the number, until it is confirmed; null when there is none. */
	public synchronized String codeFor(String phoneCombo) {
		return codes.get(phoneCombo);
	}

	/** The SMS "sent", each as "<number>: <text>". */
	public synchronized List<String> sentSms() {
		return new ArrayList<String>(sms);
	}

	/** The e-mails "sent", each as "<address>: <subject>". */
	public synchronized List<String> sentMail() {
		return new ArrayList<String>(mail);
	}

	/** The feedback posted, each as "<userID>: <comment>". */
	public synchronized List<String> feedback() {
		return new ArrayList<String>(feedback);
	}

	public synchronized Account account(String id) {
		return accounts.get(id);
	}

	public synchronized List<Job> jobs() {
		return new ArrayList<Job>(jobs.values());
	}

	public synchronized List<Schedule> schedules() {
		return new ArrayList<Schedule>(schedules.values());
	}

	public synchronized List<Edit> edits() {
		return new ArrayList<Edit>(edits);
	}

	public synchronized List<Rating> ratings() {
		return new ArrayList<Rating>(ratings);
	}

	public synchronized List<Member> members() {
		return new ArrayList<Member>(members.values());
	}
}
