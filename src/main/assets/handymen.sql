-- The Handymen app's local database, applied by DBHelper to a new database.
-- Columns are in the order that the code's positional reads (getString(n) after SELECT *) assume.
-- All values are TEXT, except the row ids noted.

-- The account on this phone: one row, only ever updated and read back.
-- "0" marks a value not given yet (as getNameIfAny and the physAddress, companyName and
-- isEmergency reads test); facebookID is "-" without Facebook; gender and dob are never asked
-- for and are sent as "-".
CREATE TABLE tblUserDetails (userID TEXT, userType TEXT, firstName TEXT, surname TEXT, gender TEXT, dob TEXT, facebookID TEXT, cellNo TEXT, email TEXT, nationalID TEXT, companyName TEXT, profession TEXT, isEmergency TEXT, physAddress TEXT, qualifications TEXT, languages TEXT);
INSERT INTO tblUserDetails VALUES ('0', 'user', '0', '0', '-', '-', '-', '0', '0', '0', '0', '0', '0', '0', '0', '0');

-- setting "1" once the account is registered with the server.
CREATE TABLE tblregstatus (_id INTEGER PRIMARY KEY AUTOINCREMENT, setting TEXT);
INSERT INTO tblregstatus (setting) VALUES ('0');

-- The interface in use: "user" or "handy".
CREATE TABLE tblCurrentUserType (_id INTEGER PRIMARY KEY AUTOINCREMENT, userType TEXT);
INSERT INTO tblCurrentUserType (userType) VALUES ('user');

-- A handyman's availability: status "Online"/"Offline" and the reason for it.
CREATE TABLE tblOnlineStatus (_id INTEGER PRIMARY KEY AUTOINCREMENT, status TEXT, reason TEXT);
INSERT INTO tblOnlineStatus (status, reason) VALUES ('Online', '-');

-- The payment methods a handyman accepts, "1" or "0".
CREATE TABLE tblPaymentTypes (cash TEXT, mobile TEXT, transfer TEXT);
INSERT INTO tblPaymentTypes VALUES ('0', '0', '0');

-- The last job posted; a blank lastJobID means none.
CREATE TABLE tblLastJobID (lastJobID TEXT, cntr TEXT);
INSERT INTO tblLastJobID VALUES ('', '0');

-- The trades: tradeName fills the trade spinners, tradeProfession heads the contacts of a trade,
-- jobName is the default title of a scheduled job.
CREATE TABLE tblTrades (_id INTEGER PRIMARY KEY AUTOINCREMENT, tradeID TEXT, tradeName TEXT, tradeProfession TEXT, jobName TEXT);
INSERT INTO tblTrades (tradeID, tradeName, tradeProfession, jobName) VALUES ('1', 'Plumbing', 'Plumbers', 'Plumbing job');
INSERT INTO tblTrades (tradeID, tradeName, tradeProfession, jobName) VALUES ('2', 'Electrical', 'Electricians', 'Electrical job');
INSERT INTO tblTrades (tradeID, tradeName, tradeProfession, jobName) VALUES ('3', 'Carpentry', 'Carpenters', 'Carpentry job');
INSERT INTO tblTrades (tradeID, tradeName, tradeProfession, jobName) VALUES ('4', 'Painting', 'Painters', 'Painting job');
INSERT INTO tblTrades (tradeID, tradeName, tradeProfession, jobName) VALUES ('5', 'Building', 'Builders', 'Building job');
INSERT INTO tblTrades (tradeID, tradeName, tradeProfession, jobName) VALUES ('6', 'Roofing', 'Roofers', 'Roofing job');
INSERT INTO tblTrades (tradeID, tradeName, tradeProfession, jobName) VALUES ('7', 'Tiling', 'Tilers', 'Tiling job');
INSERT INTO tblTrades (tradeID, tradeName, tradeProfession, jobName) VALUES ('8', 'Welding', 'Welders', 'Welding job');
INSERT INTO tblTrades (tradeID, tradeName, tradeProfession, jobName) VALUES ('9', 'Glazing', 'Glaziers', 'Glazing job');
INSERT INTO tblTrades (tradeID, tradeName, tradeProfession, jobName) VALUES ('10', 'Locksmithing', 'Locksmiths', 'Locksmith job');
INSERT INTO tblTrades (tradeID, tradeName, tradeProfession, jobName) VALUES ('11', 'Appliance Repair', 'Appliance Technicians', 'Appliance repair job');
INSERT INTO tblTrades (tradeID, tradeName, tradeProfession, jobName) VALUES ('12', 'Motor Mechanics', 'Mechanics', 'Mechanic job');
INSERT INTO tblTrades (tradeID, tradeName, tradeProfession, jobName) VALUES ('13', 'Gardening', 'Gardeners', 'Gardening job');
INSERT INTO tblTrades (tradeID, tradeName, tradeProfession, jobName) VALUES ('14', 'Cleaning', 'Cleaners', 'Cleaning job');
INSERT INTO tblTrades (tradeID, tradeName, tradeProfession, jobName) VALUES ('15', 'Pest Control', 'Pest Controllers', 'Pest control job');

-- A home user's broadcasts, keyed by the server's jobID (a number: the list is ordered by it).
-- issue is "-" or "no_results", isPaused "0" or "1".
CREATE TABLE tblMyBroadcasts (_id INTEGER PRIMARY KEY, trade TEXT, city TEXT, address TEXT, location TEXT, value TEXT, service TEXT, problem TEXT, pic TEXT, isEmergency TEXT, broadcastDate TEXT, issue TEXT, isPaused TEXT, totalCount TEXT, acceptedCount TEXT, rejectedCount TEXT);

-- Handymen who answered a broadcast. Every refresh inserts all responses again: a handyman
-- answers a job once, so a repeat insert fails and the row is not doubled.
CREATE TABLE tblJobResponses (_id INTEGER PRIMARY KEY AUTOINCREMENT, handymanID TEXT, userName TEXT, company TEXT, rating TEXT, isNew TEXT, isEmergency TEXT, imageURL TEXT, phoneNumber TEXT, jobID TEXT, UNIQUE (handymanID, jobID));

-- A home user's handymen, keyed by handymanID ("*" appended once rated); trade is a tradeID.
CREATE TABLE tblContacts (_id TEXT PRIMARY KEY, name TEXT, surname TEXT, company TEXT, imageURL TEXT, phoneNo TEXT, rating TEXT, isEmergency TEXT, isNew TEXT, trade TEXT);

-- Scheduled jobs, keyed by jobID; every refresh inserts them all again, and a repeat replaces
-- the row (a rescheduled job shows its new time). javaTime is "yyyy-MM-dd HH:mm". statusID is
-- not stored by the app.
CREATE TABLE tblConfirmedJobs (_id TEXT PRIMARY KEY ON CONFLICT REPLACE, eventName TEXT, address TEXT, gpsLocation TEXT, note TEXT, theDate TEXT, theTime TEXT, handymanID TEXT, handymanName TEXT, userID TEXT, userName TEXT, phone TEXT, statusID TEXT, handymanCompany TEXT, isEdited TEXT, rating TEXT, javaTime TEXT, imgURL TEXT, isEmergency TEXT, isNew TEXT);

-- Changes to scheduled jobs, keyed by the server's edit id (a number: edits are listed in its
-- order); every refresh inserts them all again, and a repeat fails. newDate, newTime, javaTime
-- and editDate are not stored by the app; they keep editor and the flags at columns 8 to 10.
CREATE TABLE tblEdits (_id INTEGER PRIMARY KEY, oldTime TEXT, oldDate TEXT, jobID TEXT, newDate TEXT, newTime TEXT, javaTime TEXT, editDate TEXT, editor TEXT, wasDateChanged TEXT, wasTimeChanged TEXT);

-- Jobs offered to a handyman. _id is the job's state (1 shown, 0 hidden, 2 taken), so it is not
-- a key; every refresh inserts all offers again, and the unique jobID makes a repeat fail.
-- status is the emergency flag.
CREATE TABLE tblNewJobs (_id TEXT, jobID TEXT UNIQUE, receivedDate TEXT, address TEXT, title TEXT, info TEXT, imageURL TEXT, status TEXT, totalCount TEXT, acceptedCount TEXT, rejectedCount TEXT, imageSize TEXT, gpsLocation TEXT);

-- A handyman's team members.
CREATE TABLE tblMyTeam (_id INTEGER PRIMARY KEY AUTOINCREMENT, personID TEXT, name TEXT, surname TEXT, position TEXT);
