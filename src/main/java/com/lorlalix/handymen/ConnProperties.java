package com.lorlalix.handymen;

public class ConnProperties {
      String host = "203.0.113.10";
    String URL  = "http://" + host+"/Handymen/HandyMenWebService.asmx";
    String WebResponse;

    String NAMESPACE = "http://handymen.example/";
}
