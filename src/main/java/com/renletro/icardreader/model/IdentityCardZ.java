/*
 * Public data holder for card fields plus two helpers that reformat eight-digit date strings for
 * display.
 */
package com.renletro.icardreader.model;

public class IdentityCardZ {
    public String name;
    public String sex;
    public String ethnicity;
    public String birth;
    public String address;
    public String cardNo;
    public String authority;
    public String period;
    public byte[] avatar = new byte[1024];
    public String periodStart;
    public String periodEnd;
    public String dn;
    public String nfcSignature; //NFC签名包
    public String timeTag; //时间戳
    public String UUID;
    public String birthPrim;
    public String periodPrim;
    public byte[] Fingerprint = new byte[2048];
    public String originalString;
    public byte[] originalBytes;
    public int resCode;

    /**
     * With start "20200101" and end "20300101" this returns "2020.01.01-2030.01.01". An end
     * containing "长期" is kept as it is, and strings shorter than 8 characters throw
     * StringIndexOutOfBoundsException.
     */
    public String formatPeriod(String start,String end){
        String periodS = start.substring(0,4) + "." + start.substring(4,6) + "." + start.substring(6,8);
        if(!end.contains("长期")){
            end = end.substring(0,4) + "." + end.substring(4,6) + "." + end.substring(6,8);
        }
        String period = periodS + "-" + end;
        return period;
    }


    /**
     * "19900215" becomes "1990年02月15日".
     */
    public String formatBirth(String birth){
        birth=birth.substring(0,4)+"年"+birth.substring(4,6)+"月"+birth.substring(6,8)+"日";
        return birth;
    }
}
