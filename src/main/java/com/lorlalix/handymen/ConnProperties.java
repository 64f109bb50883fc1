package com.lorlalix.handymen;

public class ConnProperties {
	// The one setting: -Dhandymen.host=<host>:<port> points the app at this machine's stand-ins (SOAP, pictures
	// and the Graph picture over HTTP at that port, FTP at port 21 of that host); without it the addresses below stay.
	static final String LOCAL = System.getProperty("handymen.host");
      String host = LOCAL != null ? LOCAL : "203.0.113.10";
    String URL  = "http://" + host+"/Handymen/HandyMenWebService.asmx";
    String WebResponse;

    String NAMESPACE = "http://handymen.example/";
}
