package unnamed;

/**
 * Splits a bracketed parameter list into ParamEntry objects, one per top-level group. params stays
 * null when no group is found.
 */
final class ParamParser {
	private int count = 1;
	private ParamEntry[] params = null;
	private MailClient owner;

	public ParamParser(MailClient owner, int paramCount, String param) {
		this.owner = owner;
		// The count is stored as the caller gives it and is never derived from the parsed text.
		count = paramCount;
		parse(param);
	}

	public final int getCount() {
		return count;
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
			p = p.replace('(', (char)' ');
			p = p.replace(')', (char)' ');
			// search for a word inside quote 
			char[] _p = p.toCharArray();
			while(k < _p.length && _p[k] == ' ') {
				k++;
			}
			if (k < _p.length && _p[k] == '\"') {
				// the parameter is enclosed by ""
				k++;
				j = k;
				while(k < _p.length) {
					if (_p[k] == '\"') {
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
				while(k < _p.length) {
					if (_p[k] == ')' ||  _p[k] == ' ') {
						i = k + 1;
						result = p.substring(j, k);
						break;
					}
					k++;
				}
			}

			if (result == null) {
				// no delimiter found: take the rest of the string
				i = _p.length + 1;
				result = p.substring(j, _p.length);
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
		int start_1 = 0,
		    end_1 = 0,
	       brackets_1 = 0,
	       brackets_2 = 0;
		int paramCount = 0;

		char[] p_1 = param.toCharArray();

		// 1. we need to find out how many parameters are contained in 'param'
		for(int i = 0; ; i++) {
			if (i >= p_1.length) {
				break;
			}
			if (p_1[i] == '(') {
				// verify the following characters
				brackets_2++;
				do {
					i++;
				} while(i < p_1.length && p_1[i] == ' ');
				if (i < p_1.length && p_1[i] == '(') {
					// there is a parameter inside
					while(i < p_1.length) {
						if (p_1[i] == '(') {
							brackets_2++;
						}
						if (p_1[i] == ')') {
							brackets_2--;
							// Depth drops back to 1 when an inner group closes, so each top-level
							// group counts once. For example, "((a b) (c d))" gives 2.
							if (brackets_2 == 1) {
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
		while(i < p_1.length && p_1[i] != '(') {
			i++;
		}
		// no opening bracket found
		if (i == p_1.length) {
			return;
		}

		// skip the spaces following the first '('
		brackets_1++;
		do {
			i++;
		} while(i < p_1.length && p_1[i] == ' ');

		int index_1 = 0;
		params = new ParamEntry[paramCount];
		if (i < p_1.length && p_1[i] == '(') {
			// the content is in the format of 
			// ((Content-Type "text/plain; charset=gbk") (charset "gbk") ...)
			while(i < p_1.length) {
				if (p_1[i] == '(') {
					// end_1 marks the '(' of a top-level group and start_1 its ')'. The substring
					// keeps both brackets, which parseParam strips.
					if (brackets_1 == 1) {
						end_1 = i;
					}
					brackets_1++;
				}
				if (p_1[i] == ')') {
					brackets_1--;
					start_1 = i;

					// The index check keeps writes within the size from step 1, which counts
					// groups by the same depth rule.
					if (brackets_1 == 1 && index_1 < params.length && end_1 < start_1) {
						String p_2 = param.substring(end_1, start_1 + 1);
						params[index_1] = new ParamEntry(owner);
						parseParam(p_2, params[index_1++]);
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
