package targeting;

/**
 * Orders the indices of candidates
 */
interface Comparator {

	/**
	 * Compare two candidates
	 * @param a the index of one candidate
	 * @param b the index of the other
	 * @return less than, equal to or greater than 0 as a comes before, with or after b
	 */
	int compare(int a, int b);
}
