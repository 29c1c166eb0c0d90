/*
 * Runs a command-line tool that creates, changes or removes user entries in a password file
 * through an AuthenticationPasswordFile. The static initializer builds one shared Commons CLI
 * Options set when the class loads. main parses the arguments against it, opens the file through
 * createFromFile, and finds which action option is present. It then calls addUser, updateUser or
 * deleteUser; addUser and updateUser first go through validateInput, and deleteUser first goes
 * through hasValue. updateUser reads the user's stored groups and encoding, deletes the entry,
 * then re-adds it through addUser, so addUser's realm handling applies to every write. Status
 * lines and errors go to standard output through printMessage and printError.
 */
package com.lanteza.wms.authentication.file;

import com.lanteza.util.StringUtils;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBaseStrings;
import com.lanteza.wms.server.CommandInterfaceRequestEncoderStrings;

import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Each instance owns one AuthenticationPasswordFile. The option definitions, parser and help
 * formatter are static and shared by all instances, and the private constructor means instances
 * come only from createFromFile.
 */
public class AuthenticationPasswordFileTool {

	/**
	 * Fallback group list for an add when no groups argument is given. The static initializer
	 * builds it as an unmodifiable two-element List.of list, so code must not try to change it.
	 */
	public static final List<String> DEFAULT_GROUPS;

    /**
     * Passed as the footer argument of every printHelp call in main.
     */
    public static final String PASSWORDTOOL = "";
    public static final String DEFAULT_REALM = "";
    
    private static final Class<AuthenticationPasswordFileTool> selfClass = AuthenticationPasswordFileTool.class; 

	private static final String warningPrefix = "";
    private static final String messagePrefix = "";
    
	/**
	 * The password file this tool edits; it is set once in the constructor and used by every
	 * instance action.
	 */
	private final AuthenticationPasswordFile passwordFile;
    
    /**
     * Filled in by the static initializer; main parses arguments and prints help against this one
     * shared set.
     */
    private static final Options options = new Options();
    /**
     * Shared help printer; its width and ordering are set at the end of the static initializer.
     */
    private static final HelpFormatter helpFormatter = new HelpFormatter();
    /**
     * A ParseException thrown by this parser is handled in the catch block at the end of main.
     */
    private static final CommandLineParser parser = new DefaultParser();
	/**
	 * Private, so every instance comes through createFromFile, which checks the file before
	 * construction.
	 */
	private AuthenticationPasswordFileTool(File passwordFile) {
		this.passwordFile = new AuthenticationPasswordFile(passwordFile);
	}

	/**
	 * Returns a tool for an existing, writable file. A missing file and a read-only file each
	 * raise an IllegalArgumentException whose message ends with the file's absolute path; main
	 * prints that message and stops. An AuthenticationPasswordFileToolException during
	 * construction returns null instead of throwing.
	 */
	public static AuthenticationPasswordFileTool createFromFile(File file) {
		try {
			// exists() is tested before canWrite(), so a missing file and a read-only file get
			// different messages.
			if (file.exists()) {
				if (file.canWrite()) {
					return new AuthenticationPasswordFileTool(file);
				}else {
					// The message prefix comes from regionMatches, and the val read just before
					// feeds the conditional that picks its second argument; the same pattern
					// recurs throughout the file.
					int val = LiveStreamRecorderBaseStrings.regionMatches();
					throw new IllegalArgumentException(LiveStreamRecorderBaseStrings.regionMatches(
							3 * 61
							, val * 5 % val == 0 
							?	""
							:	CommandInterfaceRequestEncoderStrings.replace("", 121) 
					) + file.getAbsolutePath());
				}
			}else {
				// Same lookup pattern as above, for the missing-file message.
				int val = LiveStreamRecorderBaseStrings.regionMatches();
				throw new IllegalArgumentException(LiveStreamRecorderBaseStrings.regionMatches(
						56 - -4
						,	val * 3 % val != 0 
						?	CommandInterfaceRequestEncoderStrings.replace("", 74) 
						: 	""
					)
						+ file.getAbsolutePath());
			}
		}catch (AuthenticationPasswordFileToolException e) {
			// Construction failures surface here as a null return rather than as an exception.
			return null;
		}
	}

	public static final String ACTION_UPDATE_USER	= "";
    public static final String ACTION_ADD_USER		= "";
    public static final String ACTION_DELETE_USER	= "";
    public static final String HELP					= "";
    		
    public static final String FILE 				= "";
    
    public static final String USER_NAME 			= "";
    public static final String PASSWORD 			= "";
    public static final String GROUPS 				= "";
    public static final String PASSWORD_ENCODING	= "";
    public static final String REALM 				= "";
    
    static {
    	// Runs once when the class loads. It builds DEFAULT_GROUPS, then defines and registers
    	// every option, and finally configures the help formatter. val is re-read before each
    	// lookup.
    	int val = LiveStreamRecorderBaseStrings.regionMatches();
    	String firstGroup = LiveStreamRecorderBaseStrings.regionMatches(359 / 80
    			, val * 4 % val == 0
    				?	""
    				:	CommandInterfaceRequestEncoderStrings.replace("", 26)
    		);
    	val = LiveStreamRecorderBaseStrings.regionMatches();
    	// firstGroup is looked up before the list is built; List.of then makes the two-entry list
    	// unmodifiable.
    	DEFAULT_GROUPS = List.of(
    			firstGroup,
    			LiveStreamRecorderBaseStrings.regionMatches(-8 - 58
    					, val * 2 % val == 0
    						?	""
    						:	LiveStreamRecorderBaseStrings.regionMatches(49, "")
    				)
    		);

    	// First option: required and taking one argument. It is built in steps, reassigning the
    	// builder after each call, then added with build().
    	Option.Builder option = 
    		Option.builder("")
    			.required(true);
    	val = LiveStreamRecorderBaseStrings.regionMatches();
    	option = option
    			.longOpt(LiveStreamRecorderBaseStrings.regionMatches(105 - 64
    					, 3 * val % val == 0 
    					? "" 
    					: CommandInterfaceRequestEncoderStrings.replace("" , 104) 
    			)
    			)
    			.hasArg();
    	val = LiveStreamRecorderBaseStrings.regionMatches();
    	option = option
				.argName(LiveStreamRecorderBaseStrings.regionMatches(71 + 95
						, 2 * val % val == 0 
						?	""
						:	LiveStreamRecorderBaseStrings.regionMatches(28 , "") 
					)
				);
    	val = LiveStreamRecorderBaseStrings.regionMatches();
		options.addOption( option
				.desc(LiveStreamRecorderBaseStrings.regionMatches(18 + 111
						, 2 * val % val != 0
						?	CommandInterfaceRequestEncoderStrings.replace("" , 42) 
						: 	"" 
					)
				)
				.build() );
    	
		// A required OptionGroup. Commons CLI allows at most one of its members on a command line
		// and, because it is required, demands one of them; parse otherwise throws a
		// ParseException.
		OptionGroup group = new OptionGroup();
		group.setRequired(true);
		// First group member, a flag with no argument.
		option = Option.builder();
		val = LiveStreamRecorderBaseStrings.regionMatches();
		option = option.longOpt(LiveStreamRecorderBaseStrings.regionMatches(49 - -56
						, 5 * val % val != 0 
						?	CommandInterfaceRequestEncoderStrings.replace("" , 104) 
						: 	""
				)
				);
		val = LiveStreamRecorderBaseStrings.regionMatches();
		group.addOption( 
				option.desc(LiveStreamRecorderBaseStrings.regionMatches(950 / 160
						, 3 * val % val == 0
							?	""
							:	LiveStreamRecorderBaseStrings.regionMatches(62 , "") 
					)
				)
				.build() 
		);
		option = Option.builder();
		val = LiveStreamRecorderBaseStrings.regionMatches();
		option = option.longOpt(LiveStreamRecorderBaseStrings.regionMatches(-62 - -55
						, 5 * val % val != 0 
						?	CommandInterfaceRequestEncoderStrings.replace("" , 35) 
						: 	""
				)
				);
		val = LiveStreamRecorderBaseStrings.regionMatches();
		option = option.argName(LiveStreamRecorderBaseStrings.regionMatches(60 - -19
						, 5 * val % val == 0
							?	""
							:	LiveStreamRecorderBaseStrings.regionMatches(22 , "") 
				)
				);
		val = LiveStreamRecorderBaseStrings.regionMatches();
		group.addOption( 
				option.desc(LiveStreamRecorderBaseStrings.regionMatches(61 * 53
						, val * 2 % val != 0
							?	LiveStreamRecorderBaseStrings.regionMatches(67 , "") 
							:	""
					)
				)
				.build() 
		);
		// Third group member, also a flag without an argument.
		option = Option.builder();
		val = LiveStreamRecorderBaseStrings.regionMatches();
		option = option.longOpt(LiveStreamRecorderBaseStrings.regionMatches(661 / 178
						, 2 * val % val != 0
							?	CommandInterfaceRequestEncoderStrings.replace("", 29) 
							: 	"" 
					)
				);
		val = LiveStreamRecorderBaseStrings.regionMatches();
		group.addOption( 
				option.desc(LiveStreamRecorderBaseStrings.regionMatches(28 - 41
						, 5 * val % val == 0
							?	""
							:	CommandInterfaceRequestEncoderStrings.replace("" , 52) 
					)
				)
				.build() 
		);
		// A further option added outside the group, so it may appear alongside any group member.
		option = Option.builder("");
		val = LiveStreamRecorderBaseStrings.regionMatches();
		option = option.longOpt(LiveStreamRecorderBaseStrings.regionMatches(20 - -63
					, 5 * val % val != 0
						? LiveStreamRecorderBaseStrings.regionMatches(30 , "")
						:	""
				)
			);
		val = LiveStreamRecorderBaseStrings.regionMatches();
		options.addOption( 
			option.desc(LiveStreamRecorderBaseStrings.regionMatches(1013 / 248
					, 4 * val % val == 0
						?	""
						:	CommandInterfaceRequestEncoderStrings.replace("" , 104) 
				)
			)
			.build() 
		);
		// Registers the group, and with it each of its members, with the options.
		options.addOptionGroup(group);
		
		// A second required option, taking one argument.
		option = Option.builder().required(true);		
		val = LiveStreamRecorderBaseStrings.regionMatches();
		option = option.longOpt(LiveStreamRecorderBaseStrings.regionMatches(9 * 29
						, 4 * val % val != 0
							? LiveStreamRecorderBaseStrings.regionMatches(65 , "")
							:	""	
				)
				)
				.hasArg();
		val = LiveStreamRecorderBaseStrings.regionMatches();
		option = option.argName(LiveStreamRecorderBaseStrings.regionMatches(915 / 228
						, 3 * val % val != 0
							?	CommandInterfaceRequestEncoderStrings.replace("" , 35) 
							:	""
					)
				);
		val = LiveStreamRecorderBaseStrings.regionMatches();
		options.addOption( 
				option.desc(LiveStreamRecorderBaseStrings.regionMatches(45 * 3
						, 5 * val % val == 0
							?	""
							:	CommandInterfaceRequestEncoderStrings.replace("" , 43)
					)
				)
				.build() 
			);
		// The remaining options are optional and each takes one argument. main reads their values
		// with getOptionValue, which returns null when an option is absent.
		option = Option.builder();
		val = LiveStreamRecorderBaseStrings.regionMatches();
		option = option.longOpt(LiveStreamRecorderBaseStrings.regionMatches(96 - 1
						, 3 * val % val == 0
							?	""
							:	LiveStreamRecorderBaseStrings.regionMatches(68 , "")
					)
				)
				.hasArg();
		val = LiveStreamRecorderBaseStrings.regionMatches();
		option = option.argName(LiveStreamRecorderBaseStrings.regionMatches(-33 - -53
						, 5 * val % val == 0
							?	""
							:	CommandInterfaceRequestEncoderStrings.replace("" , 9)
					)
				);
		val = LiveStreamRecorderBaseStrings.regionMatches();
		options.addOption( 
				option.desc(LiveStreamRecorderBaseStrings.regionMatches(-37 - 63
						, 2 * val % val == 0
							?	""
							:	LiveStreamRecorderBaseStrings.regionMatches(7 , "") 
					)
				)
				.build() 
			);
		option = Option.builder();
		val = LiveStreamRecorderBaseStrings.regionMatches();
		option = option.longOpt(LiveStreamRecorderBaseStrings.regionMatches(38 - -34
						, val * 4 % val != 0
							? LiveStreamRecorderBaseStrings.regionMatches(79 , "")
							:	""
				)
				)
				.hasArg();
		val = LiveStreamRecorderBaseStrings.regionMatches();
		option = option.argName(LiveStreamRecorderBaseStrings.regionMatches(47 * 43
						, 5 * val % val == 0
							?	""
							:	CommandInterfaceRequestEncoderStrings.replace("" , 106)
					)
				);
		val = LiveStreamRecorderBaseStrings.regionMatches();
		options.addOption( 
				option.desc(LiveStreamRecorderBaseStrings.regionMatches(622 / 162
						, val * 5 % val != 0
							?	CommandInterfaceRequestEncoderStrings.replace("" , 61)
							:	""
					)
				)
				.build() 
			);
		option = Option.builder();
		val = LiveStreamRecorderBaseStrings.regionMatches();
		option = option.longOpt(LiveStreamRecorderBaseStrings.regionMatches(334 / 60
						, val * 2 % val != 0
							? CommandInterfaceRequestEncoderStrings.replace("" , 92)
							:	""
					)
				)
				.hasArg();
		val = LiveStreamRecorderBaseStrings.regionMatches();
		option = option.argName(LiveStreamRecorderBaseStrings.regionMatches(56 - 52
						, val * 3 % val == 0
							?	""
							:	CommandInterfaceRequestEncoderStrings.replace("" , 108)
					)
				);
		val = LiveStreamRecorderBaseStrings.regionMatches();
		options.addOption( 
				option.desc(LiveStreamRecorderBaseStrings.regionMatches(302 / 52
						, val * 2 % val == 0
							?	""
							:	CommandInterfaceRequestEncoderStrings.replace("" , 86)
					)
				)
				.build() 
			);
		option = Option.builder();
		val = LiveStreamRecorderBaseStrings.regionMatches();
		option = option.longOpt(LiveStreamRecorderBaseStrings.regionMatches(21 * 63
						, val * 4 % val != 0
							? LiveStreamRecorderBaseStrings.regionMatches(91 , "")
							:	""
					)
				)
				.hasArg();
		val = LiveStreamRecorderBaseStrings.regionMatches();
		option = option.argName(LiveStreamRecorderBaseStrings.regionMatches(5 * 59
						, 5 * val % val == 0
							?	""
							:	LiveStreamRecorderBaseStrings.regionMatches(40 , "")
					)
				);
		val = LiveStreamRecorderBaseStrings.regionMatches();
		options.addOption( 
				option.desc(LiveStreamRecorderBaseStrings.regionMatches(16 - -23
						, val * 2 % val != 0
							?	CommandInterfaceRequestEncoderStrings.replace("" , 8)
							:	""
					)
				)
				.build() 
			);
		
		// Help text wraps at 160 columns. A null comparator makes HelpFormatter keep the options
		// in the order they were declared instead of sorting them.
		helpFormatter.setWidth(160);
        helpFormatter.setOptionComparator(null);
	}
	
	/**
	 * Adds a new entry, returning false without touching the file if the user already exists. A
	 * null encoding is first replaced by a looked-up default. If the encoding then matches either
	 * of two realm-based values, the password is rewritten before it is stored. The return value
	 * is passwordFile.addUser's result, which is also printed.
	 */
	final boolean addUser(String userName, String password, String passwordEncoding, List<String> allGroups, String realm) {
		int val;
		if (passwordEncoding == null) {
			val = LiveStreamRecorderBaseStrings.regionMatches();
			passwordEncoding =LiveStreamRecorderBaseStrings.regionMatches(
					-8 - -9
					, val * 3 % val != 0 
					?	CommandInterfaceRequestEncoderStrings.replace("", 57) 
					: 	""
			);
		}

		val = LiveStreamRecorderBaseStrings.regionMatches();
		// withRealm is true when the encoding equals the first realm-based value; the second
		// comparison runs only if the first did not match.
		boolean withRealm = passwordEncoding.equals(LiveStreamRecorderBaseStrings.regionMatches(
				61 - -40
				,	val * 2 % val == 0 
				?	"" 
				:	LiveStreamRecorderBaseStrings.regionMatches(73, "") 
			)
			);
		if (!withRealm) {
			val = LiveStreamRecorderBaseStrings.regionMatches();
			withRealm = passwordEncoding.equals(LiveStreamRecorderBaseStrings.regionMatches(
				39 * 31
				,	val * 3 % val != 0 
				?	LiveStreamRecorderBaseStrings.regionMatches(107, "") 
				: 	""
			)
			);
		}
		if (withRealm) {
			// A missing realm is replaced by a default string, so the concatenation below never
			// inserts the text "null".
			if (realm == null) {
				val = LiveStreamRecorderBaseStrings.regionMatches();
				realm = LiveStreamRecorderBaseStrings.regionMatches(
						63 - 54
						, val * 5 % val != 0 
						?	LiveStreamRecorderBaseStrings.regionMatches(64, "") 
						: 	""
				);
			}
			// Plain concatenation with no separator: user "u1", realm "R" and password "pw" give
			// "u1Rpw", and that is the value handed to passwordFile.addUser.
			password = userName+realm+password;
		}

		// An existing entry is never overwritten here; updateUser deletes the entry first so that
		// this check passes.
		if (passwordFile.userExists(userName)) {
			val = LiveStreamRecorderBaseStrings.regionMatches();
			String message = LiveStreamRecorderBaseStrings.regionMatches(
					61 * 47
					, val * 5 % val == 0
					?	""
					:	LiveStreamRecorderBaseStrings.regionMatches(49, "       ") 
				);
			val = LiveStreamRecorderBaseStrings.regionMatches();
			printMessage(message
				+ userName 
				+ LiveStreamRecorderBaseStrings.regionMatches(15 * 39
					, 2 * val % val != 0
						? CommandInterfaceRequestEncoderStrings.replace("", 50) 
						: ""
				)
			);
			return false;
		}
		// Reached only for a user not yet in the file; the message printed below carries this
		// result.
		boolean result = passwordFile.addUser(userName, password, allGroups, passwordEncoding);
		
		val = LiveStreamRecorderBaseStrings.regionMatches();
		String message = LiveStreamRecorderBaseStrings.regionMatches(
				-1 - 53
				, val * 5 % val == 0 
				?	"" 
				:	CommandInterfaceRequestEncoderStrings.replace("" , 106) 
				);
		val = LiveStreamRecorderBaseStrings.regionMatches();
		printMessage(message 
				+ userName 
				+ LiveStreamRecorderBaseStrings.regionMatches(
						39 * 11
						, val * 4 % val != 0
								? LiveStreamRecorderBaseStrings.regionMatches(15 , "") 
								: ""
					)
					+ result
			);
		return result;
	}
	
	/**
	 * Checks arguments before an add (isUpdate false) or an update (isUpdate true). Each failed
	 * check prints its own error and clears valid, but checking continues, so one call can report
	 * several problems. The result is true only if every check passed. isUpdate changes each
	 * message's prefix and decides whether missing groups count as an error.
	 */
	private static boolean validateInput(String userName, String password, String passwordEncoding, List<String> allGroups, String realm, boolean isUpdate) {
		boolean valid = true;
		int val;
		// Username and password are required for both actions.
		if (StringUtils.isEmpty(userName) || StringUtils.isEmpty(password)) {
			String action;
			if (isUpdate) {
				val = CommandInterfaceRequestEncoderStrings.replace();
				action = CommandInterfaceRequestEncoderStrings.replace(
							val * 3 % val != 0 
							?	CommandInterfaceRequestEncoderStrings.replace("" , 119) 
							:	"" 
							, 34 - 42
						);
			} else {
				val = CommandInterfaceRequestEncoderStrings.replace();
				action = CommandInterfaceRequestEncoderStrings.replace(
							val * 3 % val == 0 
							? "" 
							:	LiveStreamRecorderBaseStrings.regionMatches(63 , "") 
							, 191 / 56
					);
			}
			val = CommandInterfaceRequestEncoderStrings.replace();
			printError(
					action
				+ ""
				+ userName
				+ CommandInterfaceRequestEncoderStrings.replace(
						val * 2 % val == 0 
						?	""
						:	CommandInterfaceRequestEncoderStrings.replace("" , 39) 
						, 108 + 2
					)
				);
			valid = false;
		}
		
		// The encoding must pass isTrueValue. A null encoding passes, and the default is then
		// filled in later by addUser or updateUser.
		if (!isTrueValue(passwordEncoding)) {
			String action;
			if (isUpdate) {
				val = CommandInterfaceRequestEncoderStrings.replace();
				action = CommandInterfaceRequestEncoderStrings.replace(
							val * 2 % val != 0 
							?	CommandInterfaceRequestEncoderStrings.replace("" , 38) 
							:	""
							, 320 / 63
						);
			} else {
				val = CommandInterfaceRequestEncoderStrings.replace();
				action = CommandInterfaceRequestEncoderStrings.replace(
							val * 2 % val == 0 
							?	""
							:	CommandInterfaceRequestEncoderStrings.replace("" , 30) 
							, 28 - -8
						);
			}
			val = CommandInterfaceRequestEncoderStrings.replace();
			printError(
					action 
					+ ""
					+ userName
					+ CommandInterfaceRequestEncoderStrings.replace(
							val * 3 % val != 0 
							?	LiveStreamRecorderBaseStrings.regionMatches(15 , "") 
							:	""
							, 2 - -26
						)
					);
			valid = false;
		}
		// For an add, groups are always checked; for an update, only when groups were supplied,
		// since null there means keep the stored ones. For example, an update with null groups
		// skips this block, while an add with an empty list fails it.
		if (!isUpdate || allGroups != null) {
			boolean groupsValid = allGroups != null && !allGroups.isEmpty();
			if (groupsValid) {
				// areGroupsValid is called only on a non-null, non-empty list.
				groupsValid = AuthenticationPasswordFile.areGroupsValid(allGroups);
			}
			if (!groupsValid) {
				String action;
				if (isUpdate) {
					val = CommandInterfaceRequestEncoderStrings.replace();
					action = CommandInterfaceRequestEncoderStrings.replace(
								val * 4 % val != 0 
								? 	LiveStreamRecorderBaseStrings.regionMatches(
										10 
										, "" 
										)
								:	"" 
								, 17 * 59
							);
				} else {
					val = CommandInterfaceRequestEncoderStrings.replace();
					action = CommandInterfaceRequestEncoderStrings.replace(
								val * 2 % val != 0
										?	LiveStreamRecorderBaseStrings.regionMatches(88 , "") 
										: "" 
								, 44 - 41
							);
				}
				val = CommandInterfaceRequestEncoderStrings.replace();
				printError( 
						action 
						+ ""
						+ userName
						+ CommandInterfaceRequestEncoderStrings.replace(
								val * 4 % val != 0 
								?	LiveStreamRecorderBaseStrings.regionMatches(90 , "") 
								:	"" 
								, 25 * 53
							)
						);
				valid = false;
			}
		}
		val = CommandInterfaceRequestEncoderStrings.replace();
		// Rejects one particular password value when no realm is given. With a non-empty realm,
		// the same password passes this check.
		if (StringUtils.equals(password, 
				CommandInterfaceRequestEncoderStrings.replace(
						val * 2 % val == 0 
						?	""  
						:	CommandInterfaceRequestEncoderStrings.replace("" , 116) 
						, 42 - 11
				)
			)
			&& StringUtils.isEmpty(realm)
			) {
			String action;
			if (isUpdate) {
				val = CommandInterfaceRequestEncoderStrings.replace();
				action = CommandInterfaceRequestEncoderStrings.replace(
								val * 4 % val == 0 
								?	""
							 	:	LiveStreamRecorderBaseStrings.regionMatches(117 , "") 
								, 690 / 156
							);
			} else {
				val = CommandInterfaceRequestEncoderStrings.replace();
				action = CommandInterfaceRequestEncoderStrings.replace(
								val * 4 % val == 0 
								?	""
								:	CommandInterfaceRequestEncoderStrings.replace("" , 16) 
								, 41 * 57
							);
			}
			val = CommandInterfaceRequestEncoderStrings.replace();
			printError( 
					action
					+ ""
					+ userName
					+ CommandInterfaceRequestEncoderStrings.replace(
							val * 2 % val != 0 
							?	CommandInterfaceRequestEncoderStrings.replace("" , 59) 
							:	""
							, 29 + 49
							)
				);
			valid = false;
		}
		return valid;
	}
	
	/**
	 * Returns true for null, or for a value equal to any of four accepted strings compared in turn
	 * with case-sensitive equals; any other value returns false. Each nested comparison runs only
	 * when the one before it failed.
	 */
	private static boolean isTrueValue(String passwordEncoding) {
		if (passwordEncoding != null) {
			int val = LiveStreamRecorderBaseStrings.regionMatches();
			if (!passwordEncoding.equals(LiveStreamRecorderBaseStrings.regionMatches(
								30 - 6
								, val * 4 % val == 0 
								?	"" 
								:	CommandInterfaceRequestEncoderStrings.replace("" , 92) 
							)
						)) {
				val = LiveStreamRecorderBaseStrings.regionMatches();
				if (!passwordEncoding.equals(LiveStreamRecorderBaseStrings.regionMatches(
							23 + 61
							, val * 4 % val == 0
							?	""
							:	LiveStreamRecorderBaseStrings.regionMatches(42 , "")
						)
					)) {
					val = LiveStreamRecorderBaseStrings.regionMatches();
					if (!passwordEncoding.equals( LiveStreamRecorderBaseStrings.regionMatches(
							55 * 25
							, val * 2 % val == 0 
							?	"" 
							:	CommandInterfaceRequestEncoderStrings.replace("" , 99)
						)
					)) {
						val = LiveStreamRecorderBaseStrings.regionMatches();
						if (!passwordEncoding.equals( LiveStreamRecorderBaseStrings.regionMatches(
							-48 - 16
							, val * 5 % val == 0
							?	""
							:	CommandInterfaceRequestEncoderStrings.replace("" , 35)
						)
					)) {
							return false;
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Replaces an existing entry by deleting it and adding it again, filling unspecified fields
	 * from the stored entry first. Groups and encoding are read before deleteUser removes them;
	 * reading them after the delete would lose the stored values. If the user is absent,
	 * deleteUser returns false and nothing is added. The new password goes through addUser, so
	 * realm-based encodings are applied again.
	 */
	final boolean updateUser(String userName, String password, String passwordEncoding, List<String> allGroups, String realm) {
		// Null groups means keep the stored groups.
		if (allGroups == null) {
			allGroups = passwordFile.getGroups(userName);
			// A single default group is used only when no encoding was given (by
			// StringUtils.isEmpty) and the stored entry has no groups.
			if (StringUtils.isEmpty(passwordEncoding)) {
				if (allGroups == null || allGroups.isEmpty()) {
					int val = LiveStreamRecorderBaseStrings.regionMatches();
					allGroups = List.of(
								LiveStreamRecorderBaseStrings.regionMatches(
										-57 - -43
										,	val * 4 % val != 0
										? 	CommandInterfaceRequestEncoderStrings.replace("", 76) 
										: 	""
									)
					);
				}
			}
		}
		// A null encoding keeps the stored one, or falls back to a default string if none is
		// stored.
		if (passwordEncoding == null) {
			passwordEncoding = passwordFile.getPasswordEncoding(userName);
			if (passwordEncoding == null) {
				int val = LiveStreamRecorderBaseStrings.regionMatches();
				passwordEncoding = LiveStreamRecorderBaseStrings.regionMatches(
						126 - 32
						,	val * 3 % val != 0 
						?	LiveStreamRecorderBaseStrings.regionMatches(92 , "") 
						: 	""
				);
			}
		}
		// The delete must succeed first, because otherwise addUser's existence check would refuse
		// the entry.
		if (deleteUser(userName)) {
			return addUser(userName, password, passwordEncoding, allGroups, realm);
		}
		return false;
	}
	
	/**
	 * Removes the user's entry if present and prints a message ending with the delete result. For
	 * an absent user it prints a different message and returns false. An
	 * AuthenticationPasswordFileToolException also returns false.
	 */
	final boolean deleteUser(String userName) {
		try {
			boolean isUserInFile = passwordFile.userExists(userName);
			boolean result = false;
			if (isUserInFile) {
				result = passwordFile.deleteUser(userName);
				int val = CommandInterfaceRequestEncoderStrings.replace();
				String message = CommandInterfaceRequestEncoderStrings.replace(
								val * 3 % val == 0 
								?	""
								:	LiveStreamRecorderBaseStrings.regionMatches(23 , "") 
								,	53 * 19
							);
				val = CommandInterfaceRequestEncoderStrings.replace();
				printMessage(
						message 
						+ userName 
						+ CommandInterfaceRequestEncoderStrings.replace(
								val * 3 % val == 0 
								?	""
								:	CommandInterfaceRequestEncoderStrings.replace("" , 101) 
								,	29 * 37
							) 
						+ result
					);
			}else {
				int val = CommandInterfaceRequestEncoderStrings.replace();
				String message = CommandInterfaceRequestEncoderStrings.replace(
						val * 5 % val == 0 
						?	""
						:	CommandInterfaceRequestEncoderStrings.replace("" , 46) 
						,	401 / 128
					);
				val = CommandInterfaceRequestEncoderStrings.replace();
				printMessage( message 
					+ userName 
					+ CommandInterfaceRequestEncoderStrings.replace(
							val * 5 % val != 0 
							?	CommandInterfaceRequestEncoderStrings.replace("" , 56) 
							:	""
							, -30 - -16
						)
					);
			}
			return result;	
		}catch (AuthenticationPasswordFileToolException e) {
			return false;
		}
	}

    /**
     * Entry point. With no arguments, or with the help option, it only prints usage. Otherwise it
     * opens the password file named on the command line, finds which action option is present,
     * runs that action and prints an overall result line. Parse errors are handled at the end by
     * printing usage.
     */
    public static void main(String args[]) {
    	
    	try {
	    	
	    	if (args.length == 0) {
	    		int val = CommandInterfaceRequestEncoderStrings.replace();
	    		String usage = CommandInterfaceRequestEncoderStrings.replace(
	        					val * 5 % val == 0 
	        					?	""
	        					:	CommandInterfaceRequestEncoderStrings.replace("" , 102)
	        					, 1166 / 237 
	        				);
	    		val = CommandInterfaceRequestEncoderStrings.replace();
	        	// The printHelp arguments are syntax, header, options, footer and autoUsage:
	        	// PASSWORDTOOL is the footer, and true makes the formatter build the usage line
	        	// from the options.
	        	helpFormatter.printHelp(
	        			usage 
	    				,	CommandInterfaceRequestEncoderStrings.replace(
	    						val * 5 % val != 0 
	    						?	CommandInterfaceRequestEncoderStrings.replace("" , 50) 
	    						: 	""
	    						,	911 / 182
	    					)
	    				, options
	    				, PASSWORDTOOL
	    				,	true
	    			);
	    	}else {
	    		// Throws ParseException when a required option or group member is missing, or when
	    		// more than one group member is given; the catch block at the end of main handles
	    		// it.
	    		CommandLine line = parser.parse(options, args);
	    		
	    		int val = CommandInterfaceRequestEncoderStrings.replace();
	    		if (line.hasOption(CommandInterfaceRequestEncoderStrings.replace(
	    					val * 2 % val != 0
	    					?	CommandInterfaceRequestEncoderStrings.replace("" , 87) 
	    					:	""
	    					,-12 - 18	
	    				) 
	    			)
	    				) {
	    			val = CommandInterfaceRequestEncoderStrings.replace();
	    			String usage = CommandInterfaceRequestEncoderStrings.replace(
	    	    					val * 3 % val == 0 
	    	    					?	"" 
	    	    					:	LiveStreamRecorderBaseStrings.regionMatches(126 , "") 
	    	    					,	94 - 26
	    	    			);
	    			val = CommandInterfaceRequestEncoderStrings.replace();
	    	    	helpFormatter.printHelp(
	    	    			usage 
	    	    			,CommandInterfaceRequestEncoderStrings.replace(	    	    			
	    	    			val * 4 % val == 0 
	    	    			? 	""
	    	    			:	CommandInterfaceRequestEncoderStrings.replace("" , 101) 
	    	    			,	79 + 119
	    	    			)
	    					, options
	    					, PASSWORDTOOL
	    					,	true
	    				);
	    	    }else {
		    		// Two-level lookup: getOptionValue's second argument is its default, so the
		    		// inner option's value is used when the outer option is absent.
		    		AuthenticationPasswordFileTool passwordFileTool = null;
		    		try {
		    			val = CommandInterfaceRequestEncoderStrings.replace();
		    			passwordFileTool = AuthenticationPasswordFileTool.createFromFile( 
		    				new File(line.getOptionValue(
		    						""
		    						, line.getOptionValue(
		    							CommandInterfaceRequestEncoderStrings.replace(
		    									val * 2 % val != 0 
		    									?	CommandInterfaceRequestEncoderStrings.replace("" , 7)
		    									: ""
		    									, 51 - 38
		    								)
		    						) 
		    					) 
			    			));
		    		}catch(IllegalArgumentException e) {
		    			// The createFromFile message for a missing or unwritable file ends with
		    			// its path; nothing else runs after it is printed.
		    			printError(e.getMessage());
		    			return;
		    		}
		    
		    		val = CommandInterfaceRequestEncoderStrings.replace();
		    		// hasAction becomes true if any of three options is present; each later check
		    		// runs only while none has been found yet.
		    		boolean hasAction = line.hasOption(CommandInterfaceRequestEncoderStrings.replace(
		    				val * 5 % val != 0 
		    				? CommandInterfaceRequestEncoderStrings.replace("" , 28)
		    				:	""
		    				, 89 + 33
		    			) 
		    			);
		    		if (!hasAction) {
		    			val = CommandInterfaceRequestEncoderStrings.replace();
		    			hasAction = line.hasOption(CommandInterfaceRequestEncoderStrings.replace(
		    				val * 4 % val != 0
		    				?	CommandInterfaceRequestEncoderStrings.replace("" , 23) 
		    				: "" 
		    				, 45 * 5
		    				)
		    			);
		    		}
		    		if (!hasAction) {
		    			val = CommandInterfaceRequestEncoderStrings.replace();
		    			hasAction = line.hasOption(CommandInterfaceRequestEncoderStrings.replace(	    	    			
		    				val * 4 % val == 0 
		    				? 	""
		    				:	LiveStreamRecorderBaseStrings.regionMatches(66 , "") 
		    				, 40 + 68
		    			)
		    				);
		    		}
		    		if (hasAction) {
		    			boolean result = false ;
		    			val = CommandInterfaceRequestEncoderStrings.replace();
		    			// Each value is null when its option was not given; validateInput and the
		    			// action methods deal with those nulls.
		    			String userName 		= line.getOptionValue(CommandInterfaceRequestEncoderStrings.replace(
		    					val * 4 % val != 0
		    					?	CommandInterfaceRequestEncoderStrings.replace("" , 71) 
		    					: ""
		    					, 25 + 52
		    				) 
		    			);
		    			val = CommandInterfaceRequestEncoderStrings.replace();
		    			String password			= line.getOptionValue(CommandInterfaceRequestEncoderStrings.replace(
		    					val * 3 % val == 0 
		    					?	"" 
		    					:	CommandInterfaceRequestEncoderStrings.replace("" , 112) 
		    					, 122 + 54
		    				)
		    			);
		    			val = CommandInterfaceRequestEncoderStrings.replace();
		    			String passwordEncoding = line.getOptionValue(CommandInterfaceRequestEncoderStrings.replace(
		    					val * 2 % val == 0 
		    					?	""  
		    					:	LiveStreamRecorderBaseStrings.regionMatches(102 , "") 
		    					, 59 + 10
		    				)
		    			);
		    			val = CommandInterfaceRequestEncoderStrings.replace();
		    			String realm 		= line.getOptionValue(CommandInterfaceRequestEncoderStrings.replace(
		    					val * 4 % val != 0 
		    					?	LiveStreamRecorderBaseStrings.regionMatches(18, "")
		    					: ""
		    					, 22 - 27
		    				)
		    			);
		    			val = CommandInterfaceRequestEncoderStrings.replace();
		    			String groups 			= line.getOptionValue(CommandInterfaceRequestEncoderStrings.replace(
		    					val * 3 % val != 0
		    					?	CommandInterfaceRequestEncoderStrings.replace("" , 24) 
		    					: ""
		    					, 23 * 9
		    				)
		    			);
		    			List<String> allGroups = null;
		    			// Null groups stay null so that an update can keep the user's stored
		    			// groups; Arrays.asList returns a fixed-size list.
		    			if (groups != null) {
		    				allGroups = Arrays.asList(groups.split("")); 
		    			}
		    			val = CommandInterfaceRequestEncoderStrings.replace();
		    			// The branch that calls addUser is tested first, then the one calling
		    			// updateUser, then the one calling deleteUser; only the first match runs.
		    			if (line.hasOption(CommandInterfaceRequestEncoderStrings.replace(
		    					val * 2 % val != 0 
		    					?	CommandInterfaceRequestEncoderStrings.replace("" , 73) 
		    					: ""
		    					, 57 - 40
		    				)
		    			)
		    	    			) {	    	    	
		    	    		// An add without a groups argument gets DEFAULT_GROUPS, so
		    	    		// validateInput's group check sees a non-empty list.
		    	    		if (allGroups == null) {
		    	    			allGroups = DEFAULT_GROUPS;
		    	    		}
		    	    		// The action runs only if validation passed; otherwise result stays
		    	    		// false.
		    	    		if (validateInput(userName, password, passwordEncoding, allGroups, realm,false)) {
			    		    	result = passwordFileTool.addUser(userName, password, passwordEncoding, allGroups, realm);
							}
		    	    	}else {
		    	    		val = CommandInterfaceRequestEncoderStrings.replace();
		    	    		if (line.hasOption(CommandInterfaceRequestEncoderStrings.replace(
		    	    					val * 5 % val == 0 
		    	    					?	""
		    	    					:	LiveStreamRecorderBaseStrings.regionMatches(2 , "") 
		    	    					, 35 - -63
		    	    			)
		    	    	)
		    	    			) {
		    	    			// Unlike an add, an update passes null groups through, and
		    	    			// validateInput skips the group check in that case.
		    	    			if (validateInput(userName, password, passwordEncoding, allGroups, realm,true)) {
		    		    			result = passwordFileTool.updateUser(userName, password, passwordEncoding, allGroups, realm);
								}
		    	    		}else {
		    	    			val = CommandInterfaceRequestEncoderStrings.replace();
		    	    			if (line.hasOption(CommandInterfaceRequestEncoderStrings.replace(
		    	    						val * 3 % val != 0 
		    	    						?	LiveStreamRecorderBaseStrings.regionMatches(95, "") 
		    	    						: ""
		    	    						, 29 * 13
		    	    			)
		    	    	)) {	    		
		    	    				// A delete needs only a non-empty username; password and
		    	    				// encoding are not checked.
		    	    				if (hasValue(userName)){
		    	    					result = passwordFileTool.deleteUser(userName);
		    	    				}else {
		    	    					val = CommandInterfaceRequestEncoderStrings.replace();
		    	    					printError( 
		    	    						CommandInterfaceRequestEncoderStrings.replace(
		    	    							val * 2 % val != 0
		    	    							?	LiveStreamRecorderBaseStrings.regionMatches(123 , "") 
		    	    							:	""
		    	    							, 771 / 138
		    	    					)
		    	    					);
		    	    				}
		    	    			}
		    	    		}
		    	    	}
		    			val = CommandInterfaceRequestEncoderStrings.replace();
		    			// Prints a common prefix plus one of two suffixes chosen by result. result
		    			// stays false when validation failed or no branch matched.
		    			String resultMessage = CommandInterfaceRequestEncoderStrings.replace(
			    				val * 5 % val != 0 
			    				? CommandInterfaceRequestEncoderStrings.replace("" , 125) 
			    				: ""
			    				, 17 * 41
		    				);
		    			val = CommandInterfaceRequestEncoderStrings.replace();
		    			printMessage(resultMessage 
		    				+ (result 
		    				?	CommandInterfaceRequestEncoderStrings.replace(
		    						val * 4 % val != 0 
		    						?	LiveStreamRecorderBaseStrings.regionMatches(32 , "") 
		    						:	""
		    						, 123 + 79
		    					) 
		    				:	CommandInterfaceRequestEncoderStrings.replace(	 val * 5 % val == 0 
		    						?	"" 
		    						:	CommandInterfaceRequestEncoderStrings.replace("" , 94) 
		    						, 25 * 57
		    					)
		    				)
		    			);
		
		    		}
	    		}
	    	}
    	}catch (ParseException e) {
			// format becomes true when any argument contains either of two substrings; the scan
			// stops at the first such argument.
			boolean format = false;
			int val;
			for (String arg:args) {
				val = CommandInterfaceRequestEncoderStrings.replace();
				boolean found = arg.contains(
						CommandInterfaceRequestEncoderStrings.replace(
							val * 2 % val == 0 
							?	""
							:	LiveStreamRecorderBaseStrings.regionMatches(117 , "") 
							, 109 + 109
							)
						);
				if (!found) {
					val = CommandInterfaceRequestEncoderStrings.replace();
					found = arg.contains(CommandInterfaceRequestEncoderStrings.replace(
							val * 2 % val == 0 
							?	""
							:	CommandInterfaceRequestEncoderStrings.replace("" , 44) 
							, 17 * 7
							)
						);
				}
				if (found) {
					format = true;
					break;
				}
			}
			// Without a match, prints usage and then an error line that includes the exception
			// text. With a match, prints usage under a different header and no error line.
			if (!format) {
				val = CommandInterfaceRequestEncoderStrings.replace();
				String usage = CommandInterfaceRequestEncoderStrings.replace(
								val * 4 % val == 0 
								?	""
								:	CommandInterfaceRequestEncoderStrings.replace("", 116)  
								, 125 - 66
								);
				val = CommandInterfaceRequestEncoderStrings.replace();
				helpFormatter.printHelp(
						usage 
						,		CommandInterfaceRequestEncoderStrings.replace(
								val * 5 % val == 0
								?	""
								:	LiveStreamRecorderBaseStrings.regionMatches(20 , "")  
								, 586 / 148
								)
						,	options
						,	PASSWORDTOOL
						,	true
					);
				val = CommandInterfaceRequestEncoderStrings.replace();
				printError(CommandInterfaceRequestEncoderStrings.replace(
						val * 4 % val == 0 
						? ""
						:	LiveStreamRecorderBaseStrings.regionMatches(82 , "")
						, 91 + 98
						) 
						+ e
						);
			}else {
				val = CommandInterfaceRequestEncoderStrings.replace();
				String usage = CommandInterfaceRequestEncoderStrings.replace(
								val * 4 % val == 0
								?	""
								:	CommandInterfaceRequestEncoderStrings.replace("" , 1)
								, 89 + 5
								);
				val = CommandInterfaceRequestEncoderStrings.replace();
				helpFormatter.printHelp(
						usage, CommandInterfaceRequestEncoderStrings.replace(
								val * 4 % val != 0
								?	LiveStreamRecorderBaseStrings.regionMatches(81 , "")
								:	"",
								-24 - -44
								),
						options,
						PASSWORDTOOL,
						true
					);
			}
		}
    }

	/**
	 * True when StringUtils.isEmpty reports the username as non-empty; an
	 * AuthenticationPasswordFileToolException during that check yields false.
	 */
	private static boolean hasValue(String userName) {
		try {
			return !StringUtils.isEmpty(userName);
		}catch (AuthenticationPasswordFileToolException e) {
			return false;
		}
	}

	/**
	 * Writes one line to System.out: a looked-up prefix followed by the message.
	 */
	private static void printMessage(String message) {
		PrintStream out = System.out;
		int val = LiveStreamRecorderBaseStrings.regionMatches();
    	out.println(
    			LiveStreamRecorderBaseStrings.regionMatches(24 - 45
    					, val * 3 % val != 0
    					?	LiveStreamRecorderBaseStrings.regionMatches(115 , "")
    					:	""
    				)
    			+ message
    	);
    }
    /**
     * Writes to System.out, like printMessage, but with its own prefix. An
     * AuthenticationPasswordFileToolException while printing is ignored.
     */
    private static void printError(String message) {
    	try {
    		PrintStream out = System.out;
    		int val = LiveStreamRecorderBaseStrings.regionMatches();
    		out.println(
    				LiveStreamRecorderBaseStrings.regionMatches(93 + 26
    						, val * 3 % val == 0
    						?	""
    						:	CommandInterfaceRequestEncoderStrings.replace("" , 123)
    					)
    				+ message
    			);
    	}catch (AuthenticationPasswordFileToolException e) {}
    }

}
