/*
 * Maps a string's first character to a section of a Korean-and-Latin alphabetical index. Hangul
 * syllables go by their initial consonant, and compatibility consonants go to the nearest listed
 * consonant at or below them. Latin letters of either case fall into six letter ranges, and
 * anything else goes to '#'. getIndex returns the section's position in Index, while getIndexChar
 * returns the section character.
 */
package com.belvivo.util;

/**
 * index 구성시 사용하는 util
 */
public class IndexingUtil 
{

	/**
	 * Section order used by getIndex: positions 0 to 13 are consonants, 14 to 19 are Latin ranges,
	 * and 20 is '#'.
	 */
	public static final char Index[] = {'ㄱ', 'ㄴ', 'ㄷ', 'ㄹ', 'ㅁ', 'ㅂ', 'ㅅ', 'ㅇ', 'ㅈ', 'ㅊ', 'ㅋ', 'ㅌ', 'ㅍ', 'ㅎ', 'A', 'F', 'J', 'O', 'S', 'Z', '#'};
	public static final char Index_ABC[] = {'A', 'F', 'J', 'O', 'S', 'Z'};
	/**
	 * Kept parallel to Index_ABC, so a position found among lowercase starts selects the uppercase
	 * label.
	 */
	public static final char Index_abc[] = {'a', 'f', 'j', 'o', 's', 'z'};
	public static final char Index_Gieuk[] = {'ㄱ', 'ㄴ', 'ㄷ', 'ㄹ', 'ㅁ', 'ㅂ', 'ㅅ', 'ㅇ', 'ㅈ', 'ㅊ', 'ㅋ', 'ㅌ', 'ㅍ', 'ㅎ'};
	/**
	 * Parallel to Index_Gieuk, each entry is the first syllable with that initial; it must stay
	 * ascending for the scans.
	 */
	public static final char Index_Ganada[] = {'가', '나', '다', '라', '마', '바', '사', '아', '자', '차', '카', '타', '파', '하'};
	public static final char Index_GanadaLast = 0xD7A3;
	
	/**
	 * 인덱스 번호를 반환한다.
	 * 
	 * @param strText
	 * @return 실패하면 -1
	 */
	public static int getIndex(String strText)
	{
		try {
			char chKey = strText.charAt(0);
			char chIndex = '#';
			
			// Each scan takes the entry before the first start greater than the key. The range
			// check keeps i above 0 here, and keys past the last start keep the default last
			// entry. For example, '달' first exceeds at '라', giving 'ㄷ'.
			if (Index_Ganada[0] <= chKey && chKey <= Index_GanadaLast) {
				chIndex = Index_Gieuk[Index_Gieuk.length - 1];
				for (int i = 0; i < Index_Ganada.length; i++) {
					if (Index_Ganada[i] > chKey) {
						chIndex = Index_Gieuk[i - 1];
						break;
					}
				}
			} else if (Index_Gieuk[0] <= chKey && chKey <= Index_Gieuk[Index_Gieuk.length - 1]) {
				chIndex = Index_Gieuk[Index_Gieuk.length - 1];
				for (int i = 0; i < Index_Gieuk.length; i++) {
					if (Index_Gieuk[i] > chKey) {
						chIndex = Index_Gieuk[i - 1];
						break;
					}
				}
			} else if (Index_abc[0] <= chKey && chKey <= Index_abc[Index_abc.length - 1]) {
				chIndex = Index_ABC[Index_ABC.length - 1];
				// For example, 'k' first exceeds at 'o' (i = 3), giving 'J'.
				for (int i = 0; i < Index_abc.length; i++) {
					if (Index_abc[i] > chKey) {
						chIndex = Index_ABC[i - 1];
						break;
					}
				}
			} else if (Index_ABC[0] <= chKey && chKey <= Index_ABC[Index_ABC.length - 1]) {
				chIndex = Index_ABC[Index_ABC.length - 1];
				for (int i = 0; i < Index_ABC.length; i++) {
					if (Index_ABC[i] > chKey) {
						chIndex = Index_ABC[i - 1];
						break;
					}
				}
			}
			
			// For example, 'J' sits at position 16.
			for (int i = 0; i < Index.length; i++) {
				if (chIndex == Index[i]) {
					return i;
				}
			}
			
			return 0;
		} catch (Exception e) {
			// A null or empty string throws at charAt, so -1 means there is no first character.
			return -1;
		}
	}
	
	/**
	 * 인덱스 문자를 반환한다.
	 * 
	 * @param strText
	 * @return 해당하는 인덱스가 없으면 '#'
	 */
	public static char getIndexChar(String strText)
	{
		char chIndex = '#';
		
		try {
			char chKey = strText.charAt(0);
			
			if (Index_Ganada[0] <= chKey && chKey <= Index_GanadaLast) {
				chIndex = Index_Gieuk[Index_Gieuk.length - 1];
				for (int i = 0; i < Index_Ganada.length; i++) {
					if (Index_Ganada[i] > chKey) {
						chIndex = Index_Gieuk[i - 1];
						break;
					}
				}
			} else if (Index_Gieuk[0] <= chKey && chKey <= Index_Gieuk[Index_Gieuk.length - 1]) {
				chIndex = Index_Gieuk[Index_Gieuk.length - 1];
				for (int i = 0; i < Index_Gieuk.length; i++) {
					if (Index_Gieuk[i] > chKey) {
						chIndex = Index_Gieuk[i - 1];
						break;
					}
				}
			} else if (Index_abc[0] <= chKey && chKey <= Index_abc[Index_abc.length - 1]) {
				chIndex = Index_ABC[Index_ABC.length - 1];
				for (int i = 0; i < Index_abc.length; i++) {
					if (Index_abc[i] > chKey) {
						chIndex = Index_ABC[i - 1];
						break;
					}
				}
			} else if (Index_ABC[0] <= chKey && chKey <= Index_ABC[Index_ABC.length - 1]) {
				chIndex = Index_ABC[Index_ABC.length - 1];
				for (int i = 0; i < Index_ABC.length; i++) {
					if (Index_ABC[i] > chKey) {
						chIndex = Index_ABC[i - 1];
						break;
					}
				}
			}
		} catch (Exception e) {
			
		}
		
		// Null or empty input returns '#' here, not -1.
		return chIndex;
	}
}
