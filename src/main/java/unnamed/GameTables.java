/*
 * Constant lookup tables of numeric ids and resource paths, held as public static arrays with no
 * methods. The final modifier fixes only each array reference, so any code can still overwrite
 * single elements, and every reader then sees the change. Entries and rows are positional, so
 * inserting one shifts the index of everything after it.
 */
package unnamed;

public class GameTables {
	/**
	 * Has 11 entries, the same count as the rows of classSkills.
	 */
	public static final int[] frameIds = { 0, 225, 231, 228, 226, 232, 227,
			224, 224, 230, 224 };

	public static final short[][] playMenu = { { 32, 8 }, { 34, 9 },
			{ 6, 2 } };

	public static final short[][] optionsMenu = { { 13, 2 }, { 29, 2 } };

	/**
	 * Same shape as optionsMenu: two rows of two entries each.
	 */
	public static final short[][] optionValueTextIds = { { 15, 14 }, { 31, 30 } };

	/**
	 * Eleven rows of three entries; the first and fourth rows are all -1.
	 */
	public static final short[][] classSkills = { { -1, -1, -1 },
			{ 1, 2, 28 }, { 7, -1, -1 }, { -1, -1, -1 }, { 5, 6, -1 },
			{ 8, 9, 10 }, { 11, 13, -1 }, { 14, 15, -1 }, { -1, 18, 19 },
			{ 21, 23, -1 }, { 25, -1, -1 } };

	/**
	 * Twenty-nine rows of thirteen entries each; row 0 is all zero, and column 6 is zero in every
	 * row.
	 */
	public static final short[][] entityTable = { { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
			{ 4, 276, 277, 278, 10, 5, 0, 3, 2, 1, 150, 1, 0 },
			{ 1, 279, 280, 281, 6, 30, 0, 25, 3, 0, 151, 1, 1 },
			{ 3, 282, 283, 284, 16, 100, 0, 10, 1, 0, 149, 2, 1 },
			{ 4, 287, 288, 289, 0, 0, 0, 0, 3, 1, 155, 1, 0 },
			{ 3, 290, 291, 292, 10, 0, 0, 2, 1, 0, 154, 1, 1 },
			{ 2, 293, 294, 295, 20, 0, 0, 2, 1, 1, 153, 2, 0 },
			{ 3, 251, 252, 278, 6, 30, 0, 10, 3, 0, 151, 1, 1 },
			{ 2, 303, 304, 305, 8, 15, 0, 25, 2, 1, 173, 1, 0 },
			{ 5, 306, 307, 308, 6, 25, 0, 25, 0, 0, 172, 0, 1 },
			{ 2, 309, 310, 311, 12, 60, 0, 50, 0, 0, 174, 2, 0 },
			{ 1, 317, 318, 319, 8, 25, 0, 50, 3, 1, 157, 1, 1 },
			{ 3, 320, 321, 322, 6, 35, 0, 0, 1, 0, 159, 0, 1 },
			{ 2, 323, 324, 325, 15, 45, 0, 0, 1, 0, 158, 2, 0 },
			{ 1, 262, 263, 264, 6, 25, 0, 25, 0, 0, 146, 0, 1 },
			{ 3, 265, 266, 267, 12, 40, 0, 50, 2, 1, 145, 0, 1 },
			{ 1, 268, 269, 270, 10, 50, 0, 50, 2, 1, 147, 0, 1 },
			{ 3, 0, 0, 0, 0, 0, 0, 0, 1, 0, 172, 1, 1 },
			{ 2, 0, 0, 0, 10, 0, 0, 100, 3, 1, 172, 1, 0 },
			{ 3, 0, 0, 0, 5, 0, 0, 0, 2, 1, 172, 2, 1 },
			{ 3, 290, 291, 264, 5, 0, 0, 15, 1, 0, 154, 1, 1 },
			{ 2, 235, 236, 237, 10, 0, 0, 3, 2, 1, 165, 1, 0 },
			{ 3, 238, 239, 240, 5, 0, 0, 15, 2, 0, 164, 1, 1 },
			{ 2, 241, 242, 243, 22, 0, 0, 3, 1, 1, 166, 2, 1 },
			{ 4, 287, 288, 264, 0, 0, 0, 0, 3, 1, 161, 1, 0 },
			{ 3, 287, 288, 264, 10, 0, 0, 100, 3, 1, 172, 1, 0 },
			{ 4, 112, 113, 264, 0, 0, 0, 5, 1, 0, 170, 1, 0 },
			{ 3, 110, 111, 264, 0, 0, 0, 10, 1, 0, 169, 0, 1 },
			{ 3, 282, 283, 284, 0, 0, 0, 0, 0, 0, 149, 0, 1 } };

	public static final short[] pauseMenuTextIds = { 6, 16, 21, 18 };

	/**
	 * Nine paths in order, so level n sits at index n - 1; for example, index 4 holds
	 * /level05.bin.
	 */
	public static final String[] levelPaths = { "/level01.bin", "/level02.bin",
			"/level03.bin", "/level04.bin", "/level05.bin", "/level06.bin",
			"/level07.bin", "/level08.bin", "/level09.bin" };

	public static final short[] runLengths = { 1, 2, 3 };

	/**
	 * Six entries, the same count as opponentModelIds; the values 286, 300, 246 and 329 appear in
	 * both arrays at different positions.
	 */
	public static final short[] heroModelIds = { 286, 273, 329, 300, 246, 314 };

	public static final short[] opponentModelIds = { 340, 259, 300, 246, 329, 286 };

	/**
	 * Values 29 to 31 here and 32 to 36 in opponentSpawnTiles form one unbroken run with no
	 * overlap.
	 */
	public static final short[] heroSpawnTiles = { 29, 30, 31 };

	public static final short[] opponentSpawnTiles = { 32, 33, 34, 35, 36 };
}
