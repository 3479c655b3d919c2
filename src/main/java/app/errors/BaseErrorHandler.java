package app.errors;

import w4.l0_2;
import w4.n1_2;

public abstract class BaseErrorHandler extends n1_2 implements l0_2 {

	private BaseErrorHandler() {}

	// The argument is not used; this only delegates to the private constructor.
	public BaseErrorHandler(p4.e_2 marker) {
		this();
	}

}
