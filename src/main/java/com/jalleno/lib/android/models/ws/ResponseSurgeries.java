package com.jalleno.lib.android.models.ws;

import java.io.Serializable;
import java.util.ArrayList;

public class ResponseSurgeries extends ArrayList<Surgery> implements Serializable {

	private static final long serialVersionUID = 1L;

}
