package com.telbetix.kokos.sdk.entity.model.query;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.util.RegexManager;

import java.util.Map;
import java.util.Optional;

public class PaginationModel {

	public static final int DEFAULT_OFFSET = 0;
	public static final int DEFAULT_LIMIT = 3000;
	private static final String LIMIT_KEY = "LIMIT";
	private static final String OFFSET_KEY = "OFFSET";
	private final int limit;
	private int offset;

	public PaginationModel(int limit, int offset) {
		// A limit of 0 means "use the default", so new PaginationModel(0, 5) has limit 3000.
		// Negative limits are kept as given.
		this.limit = limit == 0 ? DEFAULT_LIMIT : limit;
		this.offset = offset;
	}

	public int getLimit() {
		return limit;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	/**
	 * This method is used when need to update the pagination.
	 * It increments the current offset
	 */
	public void updateOffset() {
		// Advances to the next page, e.g. offset 0 and limit 3000 become offset 3000.
		this.offset += this.limit;
	}

	/**
	 * Creates a new instance using data from Fun
	 *
	 * @param fun of original request
	 * @return new instance copying pagination data
	 */
	public static PaginationModel fromFun(Fun fun) {
		if (fun == null) throw new IllegalArgumentException("Fun cannot be null");

		Map<String, String> args = RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT());

		// Missing keys fall back to the defaults. A non-numeric LIMIT or OFFSET throws
		// NumberFormatException from parseInt.
		return new PaginationModel(
				Optional.ofNullable(args.get(LIMIT_KEY)).map(Integer::parseInt).orElse(DEFAULT_LIMIT),
				Optional.ofNullable(args.get(OFFSET_KEY)).map(Integer::parseInt).orElse(DEFAULT_OFFSET)
		);
	}
}
