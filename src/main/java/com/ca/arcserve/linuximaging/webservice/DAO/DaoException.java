package com.ca.arcserve.linuximaging.webservice.DAO;

import java.sql.SQLException;

/**
 * A failed database transaction step of CommonDAO, carrying the SQLException behind it.
 */
public class DaoException extends Exception {
	private static final long serialVersionUID = 1L;

	public DaoException(String message, SQLException cause) {
		super(message, cause);
	}
}
