/*
 * Declares one yes-or-no test per supported tag, plus two group tests: hx for any heading h1 to
 * h6, and xl for ul or ol. Every method is abstract, so each implementer, such as HtmlTag, must
 * answer all of them.
 */
package com.cydevia.alm.shared.html;

public interface HtmlTagDetector {

	boolean a();

	boolean img();

	boolean div();

	boolean span();

	boolean p();

	boolean blockquote();

	boolean h1();

	boolean h2();

	boolean h3();

	boolean h4();

	boolean h5();

	boolean h6();

	boolean hx();

	boolean table();

	boolean caption();

	boolean tr();

	boolean th();

	boolean td();

	boolean br();

	boolean hr();

	boolean b();

	boolean i();

	boolean u();

	boolean script();

	boolean strike();

	boolean strong();

	boolean body();

	boolean head();

	boolean html();

	boolean ol();

	boolean ul();

	boolean xl();

	boolean li();

	boolean code();

	boolean pre();

	boolean thead();

	boolean tbody();

	boolean tfoot();

	boolean sub();

	boolean sup();

	boolean style();

	boolean font();

	boolean input();
}
