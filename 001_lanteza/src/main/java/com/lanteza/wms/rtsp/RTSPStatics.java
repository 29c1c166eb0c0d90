/*
 * Holds a table of RTSP status codes paired with reason text, and applies a code plus its text to
 * an RTPRequestStatus. The static initializer fills statusCodes once, during class initialization,
 * with 44 two-element rows whose strings come from calls into LiveStreamRecorderBase$1 and
 * CommandInterfaceRequestEncoder$1. The two-argument setStatus delegates to the three-argument
 * one. When no text is given, that overload finds it by scanning statusCodes, falls back to a
 * helper-produced string when nothing matches, then writes the code and text onto the request
 * status. Since the table and both methods are static members of one class, the table is built
 * before either setStatus overload can run.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;

/**
 * Static-only holder with no instance state; the single table is shared by every caller that loads
 * this class through the same class loader.
 */
public class RTSPStatics {
   /**
    * When passed as the status argument, 461 is matched against table rows as the decimal string
    * "461", so a reason is found only if some row's code holds exactly that text.
    */
   public static final int STATUS_UNSUPPORTEDTRANSPORT = 461;
   /**
    * Each row is {code, text}: index 0 is the decimal code compared against status and index 1 is
    * the text used as the response message. The field is public and not final, so callers can
    * replace it or its rows. Any replacement must not be null, since the lookup reads its length.
    * Its rows need at least two elements and a non-null index 0, since the lookup calls equals on
    * that element.
    */
   public static String[][] statusCodes;

   // Pairs of status code and reason text, decoded at class load.
   static {
      // Each of the 88 strings below comes from the same two steps: a fresh int from the
      // no-argument regionMatches, then the two-argument regionMatches called with a constant int
      // and a String chosen by that int.
      int seed0 = LiveStreamRecorderBase$1.regionMatches();
      // The compiler folds the constant, so 39 - -19 is passed as 58. The second argument is the
      // empty literal when seed0 * 3 % seed0 is 0, and otherwise the result of
      // CommandInterfaceRequestEncoder$1.replace. A seed of 0 makes % throw ArithmeticException,
      // which escapes the static initializer and fails class initialization.
      String code0 = LiveStreamRecorderBase$1.regionMatches(39 - -19, seed0 * 3 % seed0 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 48));
      int seed1 = LiveStreamRecorderBase$1.regionMatches();
      // Even-numbered seeds feed the code half of a row and odd-numbered seeds the text half. Here
      // the non-empty branch calls regionMatches again rather than replace, and 51 * 13 is passed
      // as 663.
      String text0 = LiveStreamRecorderBase$1.regionMatches(51 * 13, seed1 * 4 % seed1 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(95, ""));
      int seed2 = LiveStreamRecorderBase$1.regionMatches();
      String code1 = LiveStreamRecorderBase$1.regionMatches(3 * 47, seed2 * 5 % seed2 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 76));
      int seed3 = LiveStreamRecorderBase$1.regionMatches();
      // This condition is written with != and its branches swapped, which selects the same way:
      // the empty literal whenever seed3 * 2 leaves no remainder when divided by seed3, the nested
      // call otherwise.
      String text1 = LiveStreamRecorderBase$1.regionMatches(7 * 13, seed3 * 2 % seed3 != 0 ? LiveStreamRecorderBase$1.regionMatches(34, "") : "");
      int seed4 = LiveStreamRecorderBase$1.regionMatches();
      // First arguments may be negative: -66 - -39 evaluates to -27, and the helper receives that
      // value unchanged.
      String code2 = LiveStreamRecorderBase$1.regionMatches(-66 - -39, seed4 * 3 % seed4 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(18, ""));
      int seed5 = LiveStreamRecorderBase$1.regionMatches();
      // Integer division truncates, so 1142 / 236 is passed as 4 (236 * 4 = 944, remainder 198
      // dropped).
      String text2 = LiveStreamRecorderBase$1.regionMatches(1142 / 236, seed5 * 2 % seed5 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 59));
      int seed6 = LiveStreamRecorderBase$1.regionMatches();
      String code3 = LiveStreamRecorderBase$1.regionMatches(35 * 35, seed6 * 2 % seed6 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 44) : "");
      int seed7 = LiveStreamRecorderBase$1.regionMatches();
      String text3 = LiveStreamRecorderBase$1.regionMatches(1252 / 221, seed7 * 5 % seed7 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(118, ""));
      int seed8 = LiveStreamRecorderBase$1.regionMatches();
      String code4 = LiveStreamRecorderBase$1.regionMatches(49 - -2, seed8 * 4 % seed8 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 110) : "");
      int seed9 = LiveStreamRecorderBase$1.regionMatches();
      String text4 = LiveStreamRecorderBase$1.regionMatches(-42 - -45, seed9 * 3 % seed9 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 126) : "");
      int seed10 = LiveStreamRecorderBase$1.regionMatches();
      String code5 = LiveStreamRecorderBase$1.regionMatches(866 / 174, seed10 * 4 % seed10 != 0 ? LiveStreamRecorderBase$1.regionMatches(35, "") : "");
      int seed11 = LiveStreamRecorderBase$1.regionMatches();
      // Addition and multiplication constants fold the same way, so 38 + 109 arrives as 147; only
      // the constant and the chosen second argument differ between rows.
      String text5 = LiveStreamRecorderBase$1.regionMatches(38 + 109, seed11 * 4 % seed11 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(85, ""));
      int seed12 = LiveStreamRecorderBase$1.regionMatches();
      String code6 = LiveStreamRecorderBase$1.regionMatches(23 * 51, seed12 * 2 % seed12 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 14));
      int seed13 = LiveStreamRecorderBase$1.regionMatches();
      String text6 = LiveStreamRecorderBase$1.regionMatches(53 * 47, seed13 * 3 % seed13 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 28) : "");
      int seed14 = LiveStreamRecorderBase$1.regionMatches();
      String code7 = LiveStreamRecorderBase$1.regionMatches(-14 - 5, seed14 * 3 % seed14 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(99, ""));
      int seed15 = LiveStreamRecorderBase$1.regionMatches();
      String text7 = LiveStreamRecorderBase$1.regionMatches(23 * 55, seed15 * 4 % seed15 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 12) : "");
      int seed16 = LiveStreamRecorderBase$1.regionMatches();
      String code8 = LiveStreamRecorderBase$1.regionMatches(67 - 52, seed16 * 4 % seed16 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 125) : "");
      int seed17 = LiveStreamRecorderBase$1.regionMatches();
      String text8 = LiveStreamRecorderBase$1.regionMatches(57 * 5, seed17 * 4 % seed17 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(98, ""));
      int seed18 = LiveStreamRecorderBase$1.regionMatches();
      String code9 = LiveStreamRecorderBase$1.regionMatches(561 / 155, seed18 * 2 % seed18 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 87) : "");
      int seed19 = LiveStreamRecorderBase$1.regionMatches();
      String text9 = LiveStreamRecorderBase$1.regionMatches(-13 - 54, seed19 * 2 % seed19 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 87));
      int seed20 = LiveStreamRecorderBase$1.regionMatches();
      String code10 = LiveStreamRecorderBase$1.regionMatches(25 * 49, seed20 * 3 % seed20 != 0 ? LiveStreamRecorderBase$1.regionMatches(94, "") : "");
      int seed21 = LiveStreamRecorderBase$1.regionMatches();
      String text10 = LiveStreamRecorderBase$1.regionMatches(-7 - 47, seed21 * 4 % seed21 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(55, ""));
      int seed22 = LiveStreamRecorderBase$1.regionMatches();
      String code11 = LiveStreamRecorderBase$1.regionMatches(849 / 191, seed22 * 2 % seed22 != 0 ? LiveStreamRecorderBase$1.regionMatches(95, "") : "");
      int seed23 = LiveStreamRecorderBase$1.regionMatches();
      String text11 = LiveStreamRecorderBase$1.regionMatches(701 / 103, seed23 * 4 % seed23 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 20) : "");
      int seed24 = LiveStreamRecorderBase$1.regionMatches();
      String code12 = LiveStreamRecorderBase$1.regionMatches(39 + 114, seed24 * 5 % seed24 != 0 ? LiveStreamRecorderBase$1.regionMatches(113, "") : "");
      int seed25 = LiveStreamRecorderBase$1.regionMatches();
      String text12 = LiveStreamRecorderBase$1.regionMatches(62 + 50, seed25 * 5 % seed25 != 0 ? LiveStreamRecorderBase$1.regionMatches(74, "") : "");
      int seed26 = LiveStreamRecorderBase$1.regionMatches();
      String code13 = LiveStreamRecorderBase$1.regionMatches(55 * 9, seed26 * 3 % seed26 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 64) : "");
      int seed27 = LiveStreamRecorderBase$1.regionMatches();
      String text13 = LiveStreamRecorderBase$1.regionMatches(-59 - 23, seed27 * 2 % seed27 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 102) : "");
      int seed28 = LiveStreamRecorderBase$1.regionMatches();
      String code14 = LiveStreamRecorderBase$1.regionMatches(82 + 53, seed28 * 4 % seed28 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 43));
      int seed29 = LiveStreamRecorderBase$1.regionMatches();
      String text14 = LiveStreamRecorderBase$1.regionMatches(85 - 63, seed29 * 5 % seed29 != 0 ? LiveStreamRecorderBase$1.regionMatches(86, "") : "");
      int seed30 = LiveStreamRecorderBase$1.regionMatches();
      String code15 = LiveStreamRecorderBase$1.regionMatches(679 / 177, seed30 * 2 % seed30 != 0 ? LiveStreamRecorderBase$1.regionMatches(86, "") : "");
      int seed31 = LiveStreamRecorderBase$1.regionMatches();
      String text15 = LiveStreamRecorderBase$1.regionMatches(33 * 35, seed31 * 2 % seed31 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 13) : "");
      int seed32 = LiveStreamRecorderBase$1.regionMatches();
      String code16 = LiveStreamRecorderBase$1.regionMatches(22 + 70, seed32 * 4 % seed32 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 20));
      int seed33 = LiveStreamRecorderBase$1.regionMatches();
      // Another negative constant: 5 - 11 is passed as -6, while the != form again puts the empty
      // literal in the else branch.
      String text16 = LiveStreamRecorderBase$1.regionMatches(5 - 11, seed33 * 2 % seed33 != 0 ? LiveStreamRecorderBase$1.regionMatches(77, "") : "");
      int seed34 = LiveStreamRecorderBase$1.regionMatches();
      String code17 = LiveStreamRecorderBase$1.regionMatches(91 + 127, seed34 * 3 % seed34 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 40));
      int seed35 = LiveStreamRecorderBase$1.regionMatches();
      String text17 = LiveStreamRecorderBase$1.regionMatches(-63 - -43, seed35 * 4 % seed35 != 0 ? LiveStreamRecorderBase$1.regionMatches(116, "") : "");
      int seed36 = LiveStreamRecorderBase$1.regionMatches();
      String code18 = LiveStreamRecorderBase$1.regionMatches(450 / 75, seed36 * 3 % seed36 != 0 ? LiveStreamRecorderBase$1.regionMatches(16, "") : "");
      int seed37 = LiveStreamRecorderBase$1.regionMatches();
      String text18 = LiveStreamRecorderBase$1.regionMatches(11 * 9, seed37 * 4 % seed37 != 0 ? LiveStreamRecorderBase$1.regionMatches(26, "") : "");
      int seed38 = LiveStreamRecorderBase$1.regionMatches();
      String code19 = LiveStreamRecorderBase$1.regionMatches(459 / 142, seed38 * 5 % seed38 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 32));
      int seed39 = LiveStreamRecorderBase$1.regionMatches();
      String text19 = LiveStreamRecorderBase$1.regionMatches(25 * 61, seed39 * 5 % seed39 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 70) : "");
      int seed40 = LiveStreamRecorderBase$1.regionMatches();
      String code20 = LiveStreamRecorderBase$1.regionMatches(33 + 6, seed40 * 3 % seed40 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 11));
      int seed41 = LiveStreamRecorderBase$1.regionMatches();
      String text20 = LiveStreamRecorderBase$1.regionMatches(206 / 57, seed41 * 4 % seed41 != 0 ? LiveStreamRecorderBase$1.regionMatches(66, "") : "");
      int seed42 = LiveStreamRecorderBase$1.regionMatches();
      String code21 = LiveStreamRecorderBase$1.regionMatches(685 / 151, seed42 * 5 % seed42 != 0 ? LiveStreamRecorderBase$1.regionMatches(13, "") : "");
      int seed43 = LiveStreamRecorderBase$1.regionMatches();
      String text21 = LiveStreamRecorderBase$1.regionMatches(1419 / 240, seed43 * 3 % seed43 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(102, ""));
      int seed44 = LiveStreamRecorderBase$1.regionMatches();
      String code22 = LiveStreamRecorderBase$1.regionMatches(69 + 43, seed44 * 5 % seed44 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 82));
      int seed45 = LiveStreamRecorderBase$1.regionMatches();
      String text22 = LiveStreamRecorderBase$1.regionMatches(-34 - 42, seed45 * 3 % seed45 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(109, ""));
      int seed46 = LiveStreamRecorderBase$1.regionMatches();
      String code23 = LiveStreamRecorderBase$1.regionMatches(286 / 50, seed46 * 2 % seed46 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 67));
      int seed47 = LiveStreamRecorderBase$1.regionMatches();
      String text23 = LiveStreamRecorderBase$1.regionMatches(35 * 13, seed47 * 3 % seed47 != 0 ? LiveStreamRecorderBase$1.regionMatches(75, "") : "");
      int seed48 = LiveStreamRecorderBase$1.regionMatches();
      String code24 = LiveStreamRecorderBase$1.regionMatches(276 / 56, seed48 * 4 % seed48 != 0 ? LiveStreamRecorderBase$1.regionMatches(119, "") : "");
      int seed49 = LiveStreamRecorderBase$1.regionMatches();
      String text24 = LiveStreamRecorderBase$1.regionMatches(924 / 241, seed49 * 2 % seed49 != 0 ? LiveStreamRecorderBase$1.regionMatches(53, "") : "");
      int seed50 = LiveStreamRecorderBase$1.regionMatches();
      String code25 = LiveStreamRecorderBase$1.regionMatches(58 + 16, seed50 * 3 % seed50 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(40, ""));
      int seed51 = LiveStreamRecorderBase$1.regionMatches();
      String text25 = LiveStreamRecorderBase$1.regionMatches(50 - 41, seed51 * 2 % seed51 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 108) : "");
      int seed52 = LiveStreamRecorderBase$1.regionMatches();
      String code26 = LiveStreamRecorderBase$1.regionMatches(5 - 61, seed52 * 5 % seed52 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(37, ""));
      int seed53 = LiveStreamRecorderBase$1.regionMatches();
      String text26 = LiveStreamRecorderBase$1.regionMatches(-12 - -13, seed53 * 2 % seed53 != 0 ? LiveStreamRecorderBase$1.regionMatches(110, "") : "");
      int seed54 = LiveStreamRecorderBase$1.regionMatches();
      String code27 = LiveStreamRecorderBase$1.regionMatches(59 * 53, seed54 * 5 % seed54 != 0 ? LiveStreamRecorderBase$1.regionMatches(95, "") : "");
      int seed55 = LiveStreamRecorderBase$1.regionMatches();
      String text27 = LiveStreamRecorderBase$1.regionMatches(64 + 18, seed55 * 3 % seed55 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(124, ""));
      int seed56 = LiveStreamRecorderBase$1.regionMatches();
      String code28 = LiveStreamRecorderBase$1.regionMatches(7 * 55, seed56 * 3 % seed56 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 91) : "");
      int seed57 = LiveStreamRecorderBase$1.regionMatches();
      String text28 = LiveStreamRecorderBase$1.regionMatches(111 + 28, seed57 * 5 % seed57 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 25) : "");
      int seed58 = LiveStreamRecorderBase$1.regionMatches();
      String code29 = LiveStreamRecorderBase$1.regionMatches(-12 - 59, seed58 * 4 % seed58 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 57));
      int seed59 = LiveStreamRecorderBase$1.regionMatches();
      String text29 = LiveStreamRecorderBase$1.regionMatches(44 - -12, seed59 * 5 % seed59 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 81));
      int seed60 = LiveStreamRecorderBase$1.regionMatches();
      String code30 = LiveStreamRecorderBase$1.regionMatches(57 * 51, seed60 * 3 % seed60 != 0 ? LiveStreamRecorderBase$1.regionMatches(14, "") : "");
      int seed61 = LiveStreamRecorderBase$1.regionMatches();
      String text30 = LiveStreamRecorderBase$1.regionMatches(46 - 13, seed61 * 5 % seed61 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(29, ""));
      int seed62 = LiveStreamRecorderBase$1.regionMatches();
      String code31 = LiveStreamRecorderBase$1.regionMatches(646 / 176, seed62 * 4 % seed62 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 50) : "");
      int seed63 = LiveStreamRecorderBase$1.regionMatches();
      String text31 = LiveStreamRecorderBase$1.regionMatches(93 + 4, seed63 * 5 % seed63 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 110) : "");
      int seed64 = LiveStreamRecorderBase$1.regionMatches();
      String code32 = LiveStreamRecorderBase$1.regionMatches(127 + 77, seed64 * 5 % seed64 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 76) : "");
      int seed65 = LiveStreamRecorderBase$1.regionMatches();
      String text32 = LiveStreamRecorderBase$1.regionMatches(55 - 38, seed65 * 5 % seed65 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 24));
      int seed66 = LiveStreamRecorderBase$1.regionMatches();
      String code33 = LiveStreamRecorderBase$1.regionMatches(85 + 59, seed66 * 3 % seed66 != 0 ? LiveStreamRecorderBase$1.regionMatches(29, "") : "");
      int seed67 = LiveStreamRecorderBase$1.regionMatches();
      String text33 = LiveStreamRecorderBase$1.regionMatches(123 + 47, seed67 * 2 % seed67 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 25));
      int seed68 = LiveStreamRecorderBase$1.regionMatches();
      String code34 = LiveStreamRecorderBase$1.regionMatches(678 / 121, seed68 * 4 % seed68 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(6, ""));
      int seed69 = LiveStreamRecorderBase$1.regionMatches();
      String text34 = LiveStreamRecorderBase$1.regionMatches(45 * 21, seed69 * 5 % seed69 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 26));
      int seed70 = LiveStreamRecorderBase$1.regionMatches();
      String code35 = LiveStreamRecorderBase$1.regionMatches(728 / 186, seed70 * 4 % seed70 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 51) : "");
      int seed71 = LiveStreamRecorderBase$1.regionMatches();
      String text35 = LiveStreamRecorderBase$1.regionMatches(806 / 211, seed71 * 4 % seed71 != 0 ? LiveStreamRecorderBase$1.regionMatches(81, "") : "");
      int seed72 = LiveStreamRecorderBase$1.regionMatches();
      // Products can exceed the ranges of the other constants: 41 * 41 is passed as 1681. The same
      // seed-based choice between the empty literal and a nested regionMatches call applies.
      String code36 = LiveStreamRecorderBase$1.regionMatches(41 * 41, seed72 * 3 % seed72 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(51, ""));
      int seed73 = LiveStreamRecorderBase$1.regionMatches();
      String text36 = LiveStreamRecorderBase$1.regionMatches(43 - -37, seed73 * 2 % seed73 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(6, ""));
      int seed74 = LiveStreamRecorderBase$1.regionMatches();
      String code37 = LiveStreamRecorderBase$1.regionMatches(115 + 85, seed74 * 5 % seed74 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 40) : "");
      int seed75 = LiveStreamRecorderBase$1.regionMatches();
      String text37 = LiveStreamRecorderBase$1.regionMatches(17 * 59, seed75 * 2 % seed75 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(126, ""));
      int seed76 = LiveStreamRecorderBase$1.regionMatches();
      String code38 = LiveStreamRecorderBase$1.regionMatches(29 + 55, seed76 * 4 % seed76 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 30));
      int seed77 = LiveStreamRecorderBase$1.regionMatches();
      String text38 = LiveStreamRecorderBase$1.regionMatches(7 * 15, seed77 * 4 % seed77 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(23, ""));
      int seed78 = LiveStreamRecorderBase$1.regionMatches();
      String code39 = LiveStreamRecorderBase$1.regionMatches(568 / 94, seed78 * 2 % seed78 != 0 ? LiveStreamRecorderBase$1.regionMatches(18, "") : "");
      int seed79 = LiveStreamRecorderBase$1.regionMatches();
      String text39 = LiveStreamRecorderBase$1.regionMatches(949 / 150, seed79 * 4 % seed79 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 14) : "");
      int seed80 = LiveStreamRecorderBase$1.regionMatches();
      String code40 = LiveStreamRecorderBase$1.regionMatches(-14 - 6, seed80 * 4 % seed80 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(114, ""));
      int seed81 = LiveStreamRecorderBase$1.regionMatches();
      String text40 = LiveStreamRecorderBase$1.regionMatches(35 + 123, seed81 * 2 % seed81 != 0 ? LiveStreamRecorderBase$1.regionMatches(65, "") : "");
      int seed82 = LiveStreamRecorderBase$1.regionMatches();
      String code41 = LiveStreamRecorderBase$1.regionMatches(47 - 4, seed82 * 3 % seed82 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 18));
      int seed83 = LiveStreamRecorderBase$1.regionMatches();
      String text41 = LiveStreamRecorderBase$1.regionMatches(-40 - -9, seed83 * 4 % seed83 != 0 ? LiveStreamRecorderBase$1.regionMatches(30, "") : "");
      int seed84 = LiveStreamRecorderBase$1.regionMatches();
      String code42 = LiveStreamRecorderBase$1.regionMatches(16 + 3, seed84 * 2 % seed84 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 42));
      int seed85 = LiveStreamRecorderBase$1.regionMatches();
      String text42 = LiveStreamRecorderBase$1.regionMatches(773 / 154, seed85 * 3 % seed85 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 73) : "");
      int seed86 = LiveStreamRecorderBase$1.regionMatches();
      String code43 = LiveStreamRecorderBase$1.regionMatches(537 / 116, seed86 * 5 % seed86 != 0 ? LiveStreamRecorderBase$1.regionMatches(75, "") : "");
      int seed87 = LiveStreamRecorderBase$1.regionMatches();
      // Last value computed; every helper call above runs in strict source order, one after
      // another, before the table exists.
      String text43 = LiveStreamRecorderBase$1.regionMatches(29 * 27, seed87 * 2 % seed87 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(105, ""));
      // Rows follow declaration order, code0 with text0 through code43 with text43, giving 44
      // rows. The lookup stops at the first row whose code matches, so if two rows share a code
      // the earlier one wins. The array is assigned only after all 88 values are computed, so if
      // any helper call throws, statusCodes is never assigned and the class fails to initialize.
      statusCodes = new String[][]{{code0, text0}, {code1, text1}, {code2, text2}, {code3, text3}, {code4, text4}, {code5, text5}, {code6, text6}, {code7, text7}, {code8, text8}, {code9, text9}, {code10, text10}, {code11, text11}, {code12, text12}, {code13, text13}, {code14, text14}, {code15, text15}, {code16, text16}, {code17, text17}, {code18, text18}, {code19, text19}, {code20, text20}, {code21, text21}, {code22, text22}, {code23, text23}, {code24, text24}, {code25, text25}, {code26, text26}, {code27, text27}, {code28, text28}, {code29, text29}, {code30, text30}, {code31, text31}, {code32, text32}, {code33, text33}, {code34, text34}, {code35, text35}, {code36, text36}, {code37, text37}, {code38, text38}, {code39, text39}, {code40, text40}, {code41, text41}, {code42, text42}, {code43, text43}};
   }

   /**
    * Convenience overload that always requests the table lookup by passing null text. Any
    * RTSPStatics$NullPointerException thrown from the three-argument call is caught and discarded,
    * so the caller gets no signal. Whatever that call had already written to resultString before
    * the throw, such as the response code, stays in place.
    */
   public static void setStatus(RTPRequestStatus resultString, int status) {
      try {
         setStatus(resultString, status, (String)null);
      } catch (RTSPStatics$NullPointerException e) {
      }

   }

   /**
    * Sets status as the response code on resultString and, when text is available, also sets the
    * response message. A non-null statusText is used exactly as given and the table is not
    * consulted; only null triggers the lookup and fallback below.
    */
   public static void setStatus(RTPRequestStatus resultString, int status, String statusText) {
      if (statusText == null) {
         // Linear scan in row order, at most 44 comparisons with the table built above. The loop
         // variable is named code but is a row index.
         for(int code = 0; code < statusCodes.length; ++code) {
            String[] statusCode = statusCodes[code];
            // The int becomes its decimal string through "" + status and is compared as exact
            // text. Status 461 matches a row whose code is "461" but not " 461" or "0461", and a
            // negative status becomes a string such as "-1". Because equals is called on the row's
            // value, a null code in any row reached before a match throws NullPointerException
            // here.
            if (statusCode[0].equals("" + status)) {
               // Copies the paired text, which may itself be null; the break then ends the scan,
               // so later rows with the same code are never seen.
               statusText = statusCode[1];
               break;
            }
         }

         // Null here means either no row matched or the matching row held null text; both cases
         // fall through to the same fallback.
         if (statusText == null) {
            int seed = LiveStreamRecorderBase$1.regionMatches();
            // The fallback text is produced the same way as table entries: a fresh seed picks the
            // second argument, and 297 / 70 truncates to 4 (70 * 4 = 280).
            statusText = LiveStreamRecorderBase$1.regionMatches(297 / 70, seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(36, "") : "");
         }
      }

      // The response code is written unconditionally and before the message, so the code still
      // reaches resultString even when no text is available.
      resultString.setResponseCode(status);
      // Null reaches this point only if the caller passed none and the fallback regionMatches call
      // also returned null. In that case setResponseMessage is not called at all during this call.
      if (statusText != null) {
         resultString.setResponseMessage(statusText);
      }

   }
}
