package com.lorsavia.webreader.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Patterns {

	/** 
	 * Pattern for the [%u1%] placeholder.
	 * Space characters are allowed within the brackets.
	 */
	public static final Pattern U1_PLACEHOLDER = Pattern.compile("\\[\\%\\s*u1\\s*\\%\\]");

	/** 
	 * Pattern for the [%tracking_string%] placeholder.
	 * Space characters are allowed within the brackets.
	 */
	public static final Pattern TRACKING_PLACEHOLDER =
        Pattern.compile( "\\[\\%\\s*tracking_string\\s*\\%\\]" );

	/** 
	 * Pattern for the [%folio%] placeholder.
	 * Space characters are allowed within the brackets.
	 */
	public static final Pattern FOLIO_PLACEHOLDER =
	    Pattern.compile( "\\[\\%\\s*folio\\s*\\%\\]" );

    /**
     * Needs whitespace after "meta", so "<metadata" is not taken for a meta tag.
     */
    public static final Pattern META_TAG_START =
    	Pattern.compile( "\\s*<meta\\s" );

    /**
     * The "/>" alternative matches any self-closing tag, not only a meta one.
     */
    public static final Pattern META_TAG_END =
    	Pattern.compile( "</meta\\s*>|/>" );

    /**
     * Case-sensitive and double quotes only, so name='robots' is not found.
     */
    public static final Pattern ROBOTS_META =
    	Pattern.compile( "name\\s*=\\s*\"ROBOTS\"" );

    public static final Pattern DESCRIPTION_META =
    	Pattern.compile( "name\\s*=\\s*\"description\"" );
	
	/**
	 * Leaves the tag open so attributes may follow; it also matches any tag name beginning with
	 * "body".
	 */
	public static final Pattern BODY_START = Pattern.compile( "\\s*<body" );
	public static final Pattern BODY_END = Pattern.compile( "\\s*</body>" );

	/** 
	 * Pattern denoting the end of an html head.
	 */
	public static final Pattern HEAD_END = Pattern.compile( "\\s*</head>" );
	
	/** 
	 * Pattern for a line with its terminator, <code>\r\n</code> or <code>\n</code>.
	 */
	public static final Pattern LINE = Pattern.compile( ".*\r?\n" );
	

	/**
	 * A null replacement returns the input unchanged; a null pattern or input returns null.
	 */
	public static String replace(Pattern pat, String input, String replace) {
		// CAUTION-- replaceAll reads '$' and '\' in 'replace' as group references and escapes.
		
		if ( replace == null ) {
			return input;
		}
		Matcher m = matcherOf( pat, input );
		return ( m != null ) ? ( m.replaceAll( replace ) ) : ( null );
	}
	
	/**
	 * The whole input must match; contains accepts a match anywhere.
	 */
	public static boolean matches(Pattern pat, String input) {
		Matcher m = matcherOf( pat, input );
		return ( m != null ) ? ( m.matches() ) : ( false );
	}
	
	public static boolean contains(Pattern p, String input) {
		Matcher m = matcherOf( p, input );
		return ( m != null ) ? ( m.find() ) : ( false );
	}
	
	public static int countMatches(Pattern p, String input) {
		Matcher m = matcherOf( p, input );
		int i = 0;
		// Matches do not overlap: "aa" in "aaaa" counts 2.
		while ( m != null && m.find() ) {
			i++;
		}
		return i;
	}
	
	/**
	 * Null when either argument is null.
	 */
	public static Matcher matcherOf(Pattern pat, String input) {
		return (( input != null ) && ( pat != null ))
				? ( pat.matcher( input ) ) 
				: ( null );
	}

}
