// Stand-in for IBM SystemT (com.ibm.avatar), written from this project's callers:
// the tokenizer settings handed to compiling and loading; this stand-in always splits
// words and sentences with java.text.BreakIterator, so there is nothing to set.
package com.ibm.avatar.algebra.util.tokenize;

public class TokenizerConfig {
}
