/**
 * Line-breaking rules for wrapLines.
 */
final class TextRules
{
	/** Entries of Sprite.lineBuffer: the line count, then two per line. */
	static final int maxLineEntries = 401;
	/** Characters that may not start a line; the one before them moves down with them. */
	static final char[] noLineStartChars = {'.', '!', '?', ',', ':'};
	/**
	 * A second set of characters that may not start a line: closing brackets, the semicolon and
	 * the percent sign, held apart from noLineStartChars and its rule.
	 */
	static final char[] noLineStartMarks = {')', ']', ';', '%'};
	/** The entry back from the write position that holds where the current line starts. */
	static final int lineStartOffset = 2;
}
