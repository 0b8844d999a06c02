/*
 * Supplies English text for the rule parser's messages as a ListResourceBundle: getContents hands
 * back a static table of key and text pairs that java.util.ResourceBundle looks up by key. Every
 * key carries the "RulesEditor." prefix and maps to one string, mostly descriptions of a syntax
 * problem in a rule, plus a "VALID" label and a generic unknown-error text.
 */
package com.ibm.spss.textanalytics.category;

import java.util.ListResourceBundle;

/**
 * The _en suffix lets ResourceBundle.getBundle pick this class for English locales when the base
 * name RulesParser_LabelsBundle is requested, which needs the class to stay public with its
 * implicit public no-argument constructor.
 */
public class RulesParser_LabelsBundle_en extends ListResourceBundle {

    /**
     * ListResourceBundle calls this once to build its key lookup, and throws NullPointerException
     * if any key or value in the table is null.
     */
    public Object[][] getContents() {
        // Returns the shared static array itself rather than a copy.
        return contents;

    }


    /**
     * Each row is a {key, message} pair; asking the bundle for a key not listed here falls back to
     * a parent bundle, or getString throws MissingResourceException.
     */
    static final Object[][] contents = {

        {"RulesEditor.parseError", "Parse error:"}, // should be translated as "Parse error: " + Message (below)
        {"RulesEditor.VALID", "VALID"},

        {"RulesEditor.unknownError", "unknown error"},
        { "RulesEditor.UNMATCHED_PARENT_ERROR",  "unmatched parentheses ( )"  },

        { "RulesEditor.UNARY_OPERATOR_ERROR",  "& or | does not precede ! operator"  },

        { "RulesEditor.UNARY_LEFT_PARENT_OPERATOR_ERROR",  "! operator not followed by a left parenthesis"  },

        { "RulesEditor.UNARY_RIGHT_PARENT_OPERATOR_ERROR",  "! operator not closed by right parenthesis"  },

        { "RulesEditor.ILLEGAL_OPERATOR",  "Illegal operator"  },

        { "RulesEditor.ILLEGAL_START_OPERATOR",  "an operator cannot start a rule"  },

        { "RulesEditor.ILLEGAL_END_OPERATOR",  "an operator cannot end a rule"  },

        { "RulesEditor.BLANK_RULE",  "rule not defined"  },

        { "RulesEditor.OPERATOR_FOLLOWING_OPERATOR",  "Cannot have 2 consecutive operators"  },

        { "RulesEditor.MISPLACED_OPERATOR",  "Misplaced operator"  },

        { "RulesEditor.UNMATCHED_BRACKET",  "unmatched type bracket"  },

        { "RulesEditor.MISPLACED_BRACKET",  "Misplaced type bracket"  },

        { "RulesEditor.OPERATOR_PRECEED_BRACKET",  "Operator must precede a type bracket <"  },

        { "RulesEditor.OPERATOR_PROCEED_BRACKET",  "Operator must precede a type bracket >"  },

        { "RulesEditor.OPERATOR_FOLLOWING_PERIOD",  "A period(.) must be followed by an operator (!&)"  },

        { "RulesEditor.OPERATOR_PRECEEDING_PARENT",  "Operator must precede a parenthesis"  },
        { "RulesEditor.OPERATOR_FOLLOWING_PARENT",  "Operator must precede a parenthesis"  },
        { "RulesEditor.EMPTY_PARENTHESES",  "Empty parentheses"  },
        { "RulesEditor.OPERATOR_PROCEEDING_PLUS",  "A Plus sign (+) must be followed by a left bracket or a period"  },
        { "RulesEditor.ASTERISK_NO_SPACE_ASTERISK",  "** is illegal. An affix wildcard must be separated from a word wildcard by a space"  },
        { "RulesEditor.MISPLACED_BACKSLASH", "unmatched \\ " },
        { "RulesEditor.PLUS_NEEDS_SQUARE_BRACKET", "plus (+) operater must be enclosed by brackets [ ]"},
        { "RulesEditor.UNMATCHED_SQUARE_BRACKET", "unmatched brackets [ ]" },
        { "RulesEditor.OPERATOR_PRECEEDING_SQUARE_BRACKET", "Operator must precede a bracket [" },
        { "RulesEditor.OPERATOR_PROCEEDING_SQUARE_BRACKET", "Operator must precede a bracket ]" },
        { "RulesEditor.ASTERISK_IN_TYPE", "Type can't contain wildcards" },
        { "RulesEditor.ALONE_ASTERISK", "Alone asterisk not authorized" },
        { "RulesEditor.PLUS_INSIDE_NOT_OPERATOR", "A negation cannot contain a plus (+) operator" },
        { "RulesEditor.MIXED_OPERATOR", "& and | operators mixed at the same level of parenthesis are not authorized. Please check parenthesis" },
        { "RulesEditor.DOT_ERROR", "dot (.) operator must be preceded by a plus (+) operator" }
        
        

    };
        




}
