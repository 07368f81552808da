/*
 * Holds a locale's name, code page and language string, and keeps two static tables: display names
 * in a fixed order and a map from key to LocaleInfo. Loading the class fills both, with the map
 * keyed by display name and by numeric language code as a string. getCharset turns a code page
 * into a charset name; EmailMsg reads the code page from a LocaleInfo for its page header.
 */
package com.sap.sbo.mailer.mail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocaleInfo
{
	String name;
	int codePage;
	String langStr;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getCodePage()
	{
		return codePage;
	}

	public void setCodePage(int codePage)
	{
		this.codePage = codePage;
	}

	public String getLangStr()
	{
		return langStr;
	}

	public void setLangStr(String langStr)
	{
		this.langStr = langStr;
	}
	
	/**
	 * Applies the static mapping to this instance's code page.
	 */
	public String getCharset()
	{
		return getCharset(codePage);
	}
	
	/**
	 * Returns the shared static list itself, so a caller's change is seen by every later caller;
	 * the same holds for the map below.
	 */
	public static List<String> getAllAvailableNames()
	{
		return names;
	}
	
	public static Map<String, LocaleInfo> getAllAvailableLocales()
	{
		return locales;
	}
	
	public static String getCharset(int codepage)
	{
		// Code page 1, used by the "Unspecified" entry, maps to UTF-8; other unlisted numbers
		// become windows-N, e.g. 932 gives windows-932.
		String charset = "";

		switch (codepage)
		{
			case 0:
				charset = "iso-8859-1";
				break;
			case 1: //Unspecified
				charset = "UTF-8";
				break;
			case 936:
				charset = "gb2312";
				break;
			case 949:
				charset = "ks_c_5601-1987";
				break;
			case 950:
				charset = "big5";
				break;
			default:
				charset = String.format("windows-%d", codepage);
				break;
		}

		return charset;
	}
	
	/**
	 * Must stay above the static block, since static initializers run in textual order and the
	 * block adds to this list; the list keeps a display order the HashMap lacks.
	 */
	private static List<String> names = new ArrayList<String>();
	
	private static Map<String, LocaleInfo> locales;
	
	/**
	 * locales is created before addLocales because AddLocale puts into it.
	 */
	static 
	{
		names.add("Hebrew (Israel)");
		names.add("Spanish (Argentina)");
		names.add("English (United States)");
		names.add("Polish (Poland)");
		names.add("English (Singapore)");
		names.add("Spanish (Panama)");
		names.add("English (United Kingdom)");
		names.add("German");
		names.add("Serbian (Serbia)");
		names.add("Chinese (Taiwan)");
		names.add("Danish (Denmark)");
		names.add("Norwegian (Norway)");
		names.add("Italian (Italy)");
		names.add("Hungarian (Hungary)");
		names.add("Dutch (Netherlands)");
		names.add("Finnish (Finland)");
		names.add("Greek (Greece)");
		names.add("Potuguese");
		names.add("Swedish (Sweden)");
		names.add("English (Cyprus)");
		names.add("French");
		names.add("Spanish (Spain)");
		names.add("Cyrillic (Russian)");
		names.add("Korean");
		names.add("Czech");
		names.add("Chinese (PRC)");
		names.add("Unspecified");
		
		locales = new HashMap<String, LocaleInfo>();
		addLocales();
	}
	
	private static void addLocales()
	{
		// Each display name here also appears in names; the numeric-string keys after them cover
		// only the listed codes, so any other code, e.g. "2", finds no entry.
		AddLocale("Hebrew (Israel)"          , 1255, "hebrew");
		AddLocale("Spanish (Argentina)"      , 1252, "spanish");
		AddLocale("English (United States)"  , 1252, "american");
		AddLocale("Polish (Poland)"          , 1250, "polish");
		AddLocale("English (Singapore)"      , 1252, "english-uk");
		AddLocale("Spanish (Panama)"         , 1252, "spanish");
		AddLocale("English (United Kingdom)" , 1252, "english-uk");
		AddLocale("German"                   , 1252, "german");
		AddLocale("Serbian (Serbia)"         , 1251, "american");
		AddLocale("Danish (Denmark)"         , 1252, "danish");
		AddLocale("Norwegian (Norway)"       , 1252, "norwegian");
		AddLocale("Italian (Italy)"          , 1252, "italian");
		AddLocale("Hungarian (Hungary)"      , 1250, "hungarian");
		AddLocale("Chinese (Taiwan)"         , 950 , "cht");
		AddLocale("Dutch (Netherlands)"      , 1252, "dutch");
		AddLocale("Finnish (Finland)"        , 1252, "finnish");
		AddLocale("Greek (Greece)"           , 1253, "greek");
		AddLocale("Potuguese"                , 1252, "portuguese");
		AddLocale("Swedish (Sweden)"         , 1252, "swedish");
		AddLocale("English (Cyprus)"         , 1252, "english-uk");
		AddLocale("French"                   , 1252, "french-swiss");
		AddLocale("Spanish (Spain)"          , 1252, "spanish");
		AddLocale("Cyrillic (Russian)"       , 1251, "russian");
		AddLocale("Korean"                   , 949 , "korean");
		AddLocale("Czech"                    , 1250, "czech");
		AddLocale("Chinese (PRC)"            , 936 , "chs");
		AddLocale("Unspecified"              ,   1 , "unspecified");

		//locales keyed by numeric language code
		AddLocale("1" , 1255, "hebrew");
		AddLocale("3" , 1252, "english");
		AddLocale("5" , 1250, "polish");
		AddLocale("8" , 1252, "english-uk");
		AddLocale("9" , 1252, "german");
		AddLocale("11" , 1252, "danish");
		AddLocale("12" , 1252, "norwegian");
		AddLocale("13" , 1252, "italian");
		AddLocale("14" , 1250, "hungarian");
		AddLocale("15" , 936, "chs");
		AddLocale("16" , 1252, "dutch");
		AddLocale("17" , 1252, "finnish");
		AddLocale("18" , 1253, "greek");
		AddLocale("19" , 1252, "portuguese");
		AddLocale("20" , 1252, "swedish");
		AddLocale("22" , 1252, "french-swiss");
		AddLocale("23" , 1252, "spanish");
		AddLocale("24" , 1251, "russian");
		AddLocale("25" , 1252, "spanish");
		AddLocale("26" , 1250, "czech");
		AddLocale("27" , 1250, "slovak");
		AddLocale("28" , 949, "korean");
		AddLocale("29" , 1252, "portuguese");
		AddLocale("30" , 932, "japanese");
		AddLocale("31" , 1254, "turkish");
		AddLocale("32" , 1256, "arabic");
		AddLocale("35" , 950, "cht");
	}
	
	/**
	 * Map.put replaces an earlier entry with the same key, so a repeated key keeps the last code
	 * page and language.
	 */
	private static void AddLocale(String name, int codePage, String langStr)
	{
		LocaleInfo locInfo = new LocaleInfo();
		locInfo.setName(name);
		locInfo.setCodePage(codePage);
		locInfo.setLangStr(langStr);
		
		locales.put(name, locInfo);
	}
}
