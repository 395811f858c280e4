/*
 * Lists the HTML tags the model knows and answers every HtmlTagDetector question for each one. All
 * the detector methods have defaults at the bottom that return false. Each constant overrides only
 * the tests that describe it: HtmlTag.h2.h2() and h2.hx() return true, while h2.div() returns
 * false. Because each constant is itself an HtmlTagDetector, a tag can be tested by calling its
 * method instead of comparing with ==.
 */
package com.cydevia.alm.shared.html;

public enum HtmlTag implements HtmlTagDetector {
	/**
	 * Each constant body overrides just its own test, plus a group test when the tag belongs to a
	 * group.
	 */
	a {
		@Override
		public boolean a() {
			return true;
		}
	},
	div {
		@Override
		public boolean div() {
			return true;
		}
	},
	span {
		@Override
		public boolean span() {
			return true;
		}
	},
	/**
	 * The heading constants h1 to h6 each also override hx, which makes hx true for any heading
	 * level.
	 */
	h1 {
		@Override
		public boolean h1() {
			return true;
		}

		@Override
		public boolean hx() {
			return true;
		}
	},
	h2 {
		@Override
		public boolean h2() {
			return true;
		}

		@Override
		public boolean hx() {
			return true;
		}
	},
	h3 {
		@Override
		public boolean h3() {
			return true;
		}

		@Override
		public boolean hx() {
			return true;
		}
	},
	h4 {
		@Override
		public boolean h4() {
			return true;
		}

		@Override
		public boolean hx() {
			return true;
		}
	},
	h5 {
		@Override
		public boolean h5() {
			return true;
		}

		@Override
		public boolean hx() {
			return true;
		}
	},
	h6 {
		@Override
		public boolean h6() {
			return true;
		}

		@Override
		public boolean hx() {
			return true;
		}
	},
	p {
		@Override
		public boolean p() {
			return true;
		}
	},
	blockquote {
		@Override
		public boolean blockquote() {
			return true;
		}
	},
	/**
	 * The table tags table, caption, thead, tbody, tfoot, tr, th and td each have their own test
	 * but share no group test like hx.
	 */
	table {
		@Override
		public boolean table() {
			return true;
		}
	},
	caption {
		@Override
		public boolean caption() {
			return true;
		}
	},
	tr {
		@Override
		public boolean tr() {
			return true;
		}
	},
	th {
		@Override
		public boolean th() {
			return true;
		}
	},
	td {
		@Override
		public boolean td() {
			return true;
		}
	},
	br {
		@Override
		public boolean br() {
			return true;
		}
	},
	b {
		@Override
		public boolean b() {
			return true;
		}
	},
	i {
		@Override
		public boolean i() {
			return true;
		}
	},
	u {
		@Override
		public boolean u() {
			return true;
		}
	},
	/**
	 * The false default for script sits last among the defaults below; the order of methods does
	 * not change behaviour.
	 */
	script {
		@Override
		public boolean script() {
			return true;
		}
	},
	strike {
		@Override
		public boolean strike() {
			return true;
		}
	},
	strong {
		@Override
		public boolean strong() {
			return true;
		}
	},
	body {
		@Override
		public boolean body() {
			return true;
		}
	},
	head {
		@Override
		public boolean head() {
			return true;
		}
	},
	html {
		@Override
		public boolean html() {
			return true;
		}
	},
	hr {
		@Override
		public boolean hr() {
			return true;
		}
	},
	img {
		@Override
		public boolean img() {
			return true;
		}
	},
	/**
	 * ul and ol both override xl, so xl is true for either list kind.
	 */
	ul {
		@Override
		public boolean ul() {
			return true;
		}

		@Override
		public boolean xl() {
			return true;
		}
	},
	ol {
		@Override
		public boolean ol() {
			return true;
		}

		@Override
		public boolean xl() {
			return true;
		}
	},
	/**
	 * li answers only li(); it is not part of the xl group.
	 */
	li {
		@Override
		public boolean li() {
			return true;
		}
	},
	code {
		@Override
		public boolean code() {
			return true;
		}
	},
	pre {
		@Override
		public boolean pre() {
			return true;
		}
	},
	thead {
		@Override
		public boolean thead() {
			return true;
		}
	},
	tbody {
		@Override
		public boolean tbody() {
			return true;
		}
	},
	tfoot {
		@Override
		public boolean tfoot() {
			return true;
		}
	},
	sub {
		@Override
		public boolean sub() {
			return true;
		}
	},
	sup {
		@Override
		public boolean sup() {
			return true;
		}
	},
	/**
	 * This tests whether the tag is style and is unrelated to HtmlAttributesReader.style(), which
	 * reads an attribute.
	 */
	style {
		@Override
		public boolean style() {
			return true;
		}
	},
	font {
		@Override
		public boolean font() {
			return true;
		}
	},
	/**
	 * The semicolon after the last constant separates the constant list from the shared default
	 * methods below.
	 */
	input {
		@Override
		public boolean input() {
			return true;
		}
	};

	/**
	 * The shared defaults: each test is false unless a constant's own body overrides it.
	 */
	@Override
	public boolean a() {
		return false;
	}

	@Override
	public boolean div() {
		return false;
	}

	@Override
	public boolean span() {
		return false;
	}

	@Override
	public boolean h1() {
		return false;
	}

	@Override
	public boolean h2() {
		return false;
	}

	@Override
	public boolean h3() {
		return false;
	}

	@Override
	public boolean h4() {
		return false;
	}

	@Override
	public boolean h5() {
		return false;
	}

	@Override
	public boolean h6() {
		return false;
	}

	/**
	 * The heading group default; only h1 to h6 override it.
	 */
	@Override
	public boolean hx() {
		return false;
	}

	@Override
	public boolean p() {
		return false;
	}

	@Override
	public boolean blockquote() {
		return false;
	}

	@Override
	public boolean table() {
		return false;
	}

	@Override
	public boolean caption() {
		return false;
	}

	@Override
	public boolean tr() {
		return false;
	}

	@Override
	public boolean th() {
		return false;
	}

	@Override
	public boolean td() {
		return false;
	}

	@Override
	public boolean br() {
		return false;
	}

	@Override
	public boolean b() {
		return false;
	}

	@Override
	public boolean i() {
		return false;
	}

	@Override
	public boolean u() {
		return false;
	}

	@Override
	public boolean strike() {
		return false;
	}

	@Override
	public boolean strong() {
		return false;
	}

	@Override
	public boolean body() {
		return false;
	}

	@Override
	public boolean head() {
		return false;
	}

	@Override
	public boolean html() {
		return false;
	}

	@Override
	public boolean hr() {
		return false;
	}

	@Override
	public boolean img() {
		return false;
	}

	@Override
	public boolean li() {
		return false;
	}

	@Override
	public boolean ol() {
		return false;
	}

	@Override
	public boolean ul() {
		return false;
	}

	/**
	 * The list group default; only ul and ol override it.
	 */
	@Override
	public boolean xl() {
		return false;
	}

	@Override
	public boolean code() {
		return false;
	}

	@Override
	public boolean pre() {
		return false;
	}

	@Override
	public boolean thead() {
		return false;
	}

	@Override
	public boolean tbody() {
		return false;
	}

	@Override
	public boolean tfoot() {
		return false;
	}

	@Override
	public boolean sub() {
		return false;
	}

	@Override
	public boolean sup() {
		return false;
	}

	@Override
	public boolean style() {
		return false;
	}

	@Override
	public boolean font() {
		return false;
	}

	@Override
	public boolean input() {
		return false;
	}

	/**
	 * A new tag needs a constant that overrides its test, a method in HtmlTagDetector, and a false
	 * default here; without the default, the other constants no longer compile.
	 */
	@Override
	public boolean script() {
		return false;
	}
}
