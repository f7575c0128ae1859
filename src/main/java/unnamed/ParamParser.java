package unnamed;

/**
 * Splits a bracketed parameter list into ParamEntry objects, one per top-level group. params stays
 * null when no group is found.
 */
final class ParamParser {
	private int partNumber = 1;
	private ParamEntry[] params = null;
	private MailClient owner;

	public ParamParser(MailClient owner, int partNumber, String param) {
		this.owner = owner;
		// The part number is stored as the caller gives it and is never derived from the parsed text.
		this.partNumber = partNumber;
		parse(param);
	}

	public final int getPartNumber() {
		return partNumber;
	}

	public final ParamEntry[] getParams() {
		return params;
	}

	private void parseParam(String param, ParamEntry paramEntry) {
		// The first and last characters are stripped, so shorter strings leave the entry
		// untouched.
		if (param.length() < 2) {
			return;
		}
		String p = param.substring(1, param.length() - 1);
		int field = 0;
		int i = 0;

		for(int index = 0; index < p.length();) {
			String result = null;
			// position of the current word in the parameter list
			int current = field++;
			int j = index;
			int k = j;
			i = index;
			if (j >= p.length()) {
				break;
			}

			// replace "(" and ")" with spaces
			p = p.replace('(', ' ');
			p = p.replace(')', ' ');
			// search for a word inside quote 
			char[] chars = p.toCharArray();
			while(k < chars.length && chars[k] == ' ') {
				k++;
			}
			if (k < chars.length && chars[k] == '\"') {
				// the parameter is enclosed by ""
				k++;
				j = k;
				while(k < chars.length) {
					if (chars[k] == '\"') {
						// parameter parsing is ended
						i = k + 1;
						result = p.substring(j, k);
						break;
					}
					k++;
				}
			} else {
				// parameter is directly followed by ) or a space
				j = k;
				while(k < chars.length) {
					if (chars[k] == ')' ||  chars[k] == ' ') {
						i = k + 1;
						result = p.substring(j, k);
						break;
					}
					k++;
				}
			}

			if (result == null) {
				// no delimiter found: take the rest of the string
				i = chars.length + 1;
				result = p.substring(j, chars.length);
			}

			if (result != null && result.length() > 0) {
				// Words are numbered from 0. Only positions 1, 2, 3 and 7 are stored; all other
				// words are read and then dropped.
				switch(current) {
					case 1:
						paramEntry.name = result;
						break;
					case 2:
						paramEntry.param.name = result;
						break;
					case 3:
						paramEntry.param.value = result;
						break;
					case 7:
						paramEntry.size = result;
						break;
				}
			}
			index = i;
		}
	}

	private void parse(String param) {
		int groupEnd = 0,
		    groupStart = 0,
	       depth = 0,
	       countDepth = 0;
		int paramCount = 0;

		char[] chars = param.toCharArray();

		// 1. we need to find out how many parameters are contained in 'param'
		for(int i = 0; ; i++) {
			if (i >= chars.length) {
				break;
			}
			if (chars[i] == '(') {
				// verify the following characters
				countDepth++;
				do {
					i++;
				} while(i < chars.length && chars[i] == ' ');
				if (i < chars.length && chars[i] == '(') {
					// there is a parameter inside
					while(i < chars.length) {
						if (chars[i] == '(') {
							countDepth++;
						}
						if (chars[i] == ')') {
							countDepth--;
							// Depth drops back to 1 when an inner group closes, so each top-level
							// group counts once. For example, "((a b) (c d))" gives 2.
							if (countDepth == 1) {
								paramCount++;
							}
						}
						i++;
					}
				} else {
					// the content inside the outer brackets is a single
					// parameter without its own brackets
					paramCount++;
				}
				break;
			}
		}

		if (paramCount <= 0) {
			return;
		}

		// 2. determine the bounding address to store the parameter from 'param' to params[]
		int i = 0;
		// find the first '('
		while(i < chars.length && chars[i] != '(') {
			i++;
		}
		// no opening bracket found
		if (i == chars.length) {
			return;
		}

		// skip the spaces following the first '('
		depth++;
		do {
			i++;
		} while(i < chars.length && chars[i] == ' ');

		int entry = 0;
		params = new ParamEntry[paramCount];
		if (i < chars.length && chars[i] == '(') {
			// the content is in the format of 
			// ((Content-Type "text/plain; charset=gbk") (charset "gbk") ...)
			while(i < chars.length) {
				if (chars[i] == '(') {
					// The group substring keeps both brackets, which parseParam strips.
					if (depth == 1) {
						groupStart = i;
					}
					depth++;
				}
				if (chars[i] == ')') {
					depth--;
					groupEnd = i;

					// The index check keeps writes within the size from step 1, which counts
					// groups by the same depth rule.
					if (depth == 1 && entry < params.length && groupStart < groupEnd) {
						String group = param.substring(groupStart, groupEnd + 1);
						params[entry] = new ParamEntry(owner);
						parseParam(group, params[entry++]);
					}
				}

				i++;
			}
		} else {
			// the content is in the format of 
			// ("SIZE" "39790")
			params[0] = new ParamEntry(owner);
			// The whole string is passed, so parseParam strips its outer brackets.
			parseParam(param, params[0]);
		}
	}

}
