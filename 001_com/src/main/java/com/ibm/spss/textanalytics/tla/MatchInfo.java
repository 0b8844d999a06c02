package com.ibm.spss.textanalytics.tla;

/**
 * store an information about a match, i.e an offset associated with
 *  a a match (begining or end of the match), its value (token word )
 * and kind of match ,: match a rule or a simple word
 *  -> exemple  List <MarchInfo] + get sorted according to offset, ensuring that given and offset a  pattern matching 
 * ends before  singleword match and pattern matching starts before a single match  (a rule matching a full pattern starts
 * before each expr composing the pattern
 */
public class MatchInfo  implements Comparable<MatchInfo >{
	
	/* types of matches (1)Pattern=Rule (2)Concept (3) Pattern but with no name  */ 
	enum KindOfMatch {	MATCH_PATTERN, MATCH_CONCEPT,MATCH_PATTERN_NO_NAME};
	/* indicates if an offset if the begining or the end */
	enum KindOfOffset { OFFSET_BEGIN, OFFSET_END};
	
	/* specify if it is matching a pattern (with a rule) or a concept */ 
	private KindOfMatch kindOfMatch;

	/* offset can be associated with the beginning or ending of a match */
	private KindOfOffset kindOfOffset;
	
	/* value of the match  (token word ) */
	private String value;   
	
	/* offset of the match const*/
	private int offset;
	/* description of the match to be displayed into html page  */
	private String payload;
	
	/*  If false the match was already counted, for example if there 2 same single word inside a pattern only the rule matching is updated */
	private boolean hit;
	/**
	 * Constructs a MatchInfo with given args 
	 * @param kindOfMatch type of match (Pattern = Rule, Concept or Pattern with no name
	 * @param kindOfOffset Begin or End Offset
	 * @param value  token value of the match
	 * @param offset  offset of the match
	 * @param payload  tooltip of the match
	 * @param hit  false if the match was already counted
	 */
	public MatchInfo(KindOfMatch kindOfMatch, KindOfOffset kindOfOffset,	   String value, int offset, String payload,boolean hit) {
		super();
		this.kindOfMatch = kindOfMatch;
		this.kindOfOffset = kindOfOffset;
		this.value = value;
		this.offset = offset;
		this.payload = payload;
		this.hit=hit;
	}

	public KindOfMatch getKindOfMatch() {
		return kindOfMatch;
	}

	public void setKindOfMatch(KindOfMatch kindOfMatch) {
		this.kindOfMatch = kindOfMatch;
	}

	public KindOfOffset getKindOfOffset() {
		return kindOfOffset;
	}

	public void setKindOfOffset(KindOfOffset kindOfOffset) {
		this.kindOfOffset = kindOfOffset;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public String getPayload() {
		return payload;
	}

	public void setPayload(String payload) {
		this.payload = payload;
	}
	public boolean isHit() {
		return hit;
	}
	public void setHit(boolean hit) {
		this.hit = hit;
	}
	@Override
	public String toString() {
		return "MatchInfo [kindOfMatch=" + kindOfMatch + ", kindOfOffSet="+ kindOfOffset + ", offset=" + offset + ", payload="+ payload + "]";
	}

	/* compare match by offset and ensuring that pattern is after and concept at the same position as a pattern is included in another
	 * But we donot try to gt all cases because token w semantic variant are not retournbed so less variants
	 */
	@Override
	public int compareTo(MatchInfo o) {
	   	// Subtracting in reverse sorts by descending offset: with this at 10 and o at 5 the result
	   	// is -5, so the later offset comes first.
	   	int diff=(o.offset-this.offset);
	   	/* compare offset first */
		if (diff != 0) {
			return diff;
		}
		else {  
			/* equality  /!\ match expression done with concepID should alway start before  pattern   */
		    if (o.kindOfMatch != this.kindOfMatch) {
		    	          // A named and an unnamed pattern at the same offset with the same kind
		    	          // of offset compare as equal, so the sort decides their order.
		    	          if (o.kindOfMatch != KindOfMatch.MATCH_CONCEPT && this.kindOfMatch != KindOfMatch.MATCH_CONCEPT && o.kindOfOffset == this.kindOfOffset) return 0;
		    	          // From here the kinds differ. If o is a begin, this sorts before it; if
		    	          // o is an end, this sorts after it.
		    	          if (o.kindOfMatch == KindOfMatch.MATCH_PATTERN_NO_NAME) {
		    		        //o is a patternWithNoNAme 
		    		        if (o.kindOfOffset == KindOfOffset.OFFSET_BEGIN)  return -1; 
		    		        else return 1;
		    	          }
		    	          // The same rule applies to a named pattern. At one offset a concept
		    	          // sorts before a pattern begin and after a pattern end.
		    	          if (o.kindOfMatch == KindOfMatch.MATCH_PATTERN) {
				        	//o is a pattern
				        	if (o.kindOfOffset == KindOfOffset.OFFSET_BEGIN)  return -1; else return 1;
				           }
		    	          else {
				        	//o is a concept o l'ordre concept
				        	if (this.kindOfOffset == KindOfOffset.OFFSET_BEGIN) {
				        		// This mirrors the branches above so that swapping this and o
				        		// flips the sign. A pattern begin sorts after the concept and a
				        		// pattern end before it.
				        		return 1;
				        	} else return -1;
				          }
		    }
			else {
				/*same kindOfMatch check begin then end offset*/
				if (o.kindOfOffset != this.kindOfOffset) {
					// For the same kind at one offset, an end sorts before a begin.
					if (o.kindOfOffset == KindOfOffset.OFFSET_BEGIN) return -1; else return 1;
				}
				else{
					/*same kindOfMatch and kindOfOffset */
					return 0;
				}
				
			}
		}
	}
	
}
