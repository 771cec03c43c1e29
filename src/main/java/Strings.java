// ============================================================
// Strings — all text content indexed by ID
//
// Stores every menu label, instruction text, game title and
// dialog message in a single array. Accessed via getText(id).
// Notably includes the Czech story text for the intro screen.
// ============================================================
public final class Strings {
	// Master string table
	private static final String[] texts = {
			"Ok",                         // 0  ok
			"Pokracovat",                 // 1  continue
			"Spustit",                    // 2  start
			"Volby",                      // 3  options
			"Vysledky",                   // 4  high scores
			"Ukoncit",                    // 5  exit
			"Utek z kralovstvi",          // 6  game title
			"Cerna pevnost",              // 7  second title
			"",                           // 8  (empty - spacer)
			"Zpet",                       // 9  back
			"Zvuk",                       // 10 sound (label)
			"Ano",                        // 11 yes
			"Ne",                         // 12 no
			"Kontroly",                   // 13 controls
			"Pomoc",                      // 14 help
			"Skok",                       // 15 jump
			"Chodit",                     // 16 walk
			"Dole",                       // 17 down
			"Pest",                       // 18 fist
			"Noha ve vzduchu",            // 19 air kick
			"\u010C\u00e1stka",           // 20 amount
			"Strilet",                    // 21 shoot
			"Bezet",                      // 22 run
			"Uroven",                     // 23 level label
			"Svet je ovladan straslivym a nemilosrdnym kralem Kyrtas, ktery se spolcil s \u010Fablem, aby byl jeste mocnejsi. Kralovym \u010Fabelskym ambicim vzoruje uz jen malicka mocnost, kter\u00e9 vladne Lord Balion. Princ Kyro, mlady dedic tr\u016fnu, se snazi prekazit zamery sv\u00e9ho otce uvnitr kralovstvi, ale nyni mu hrozi smrt za zradu. Kyro musi z kralovstvi uprchnout a dostat se pres Cernou pevnost do zeme Lorda Baliona, aby spolecne vzdorovali krali Kyrtas.", // 24 intro story in Czech
			"Bravo, jste v top!",         // 25 new high score
			"To neni nejlepsi vysledek...", // 26 no high score
			"Blahoprejeme!",              // 27 congratulations
			"K otevreni dveri musite najit klic.", // 28 help text 1
			"Kdyz dostanete zlato a poklad nebo kdyz zabijete nepritele, ziskate body.", // 29 help text 2
			"Pokazd\u00e9, kdyz obdrzite", // 30 help text 3
			"bod\u016f, ziskate jeden zivot.", // 31 help text 4
			"Pijte lektvary jen, kdyz mate malo energie.", // 32 help text 5
			"M\u016fzete skocit uhlopricne, pokud rychle stisknete skok po smeru.", // 33 help text 6
			"Jste mrtev!",                // 34 you are dead
			"Zrusit",                     // 35 cancel
			"Ukoncit",                    // 36 quit
			"Kyro je konecne volny...",   // 37 ending text
			"Dekujeme za ucast ve hre!",  // 38 thanks for playing
			"Score",                      // 39 score label
			"Game Over !",                // 40 game over label
			"Locked",                     // 41 locked label
			"Use * and # to select menu options", // 42 menu hint
	};

	// Returns the string at the given index. Used throughout
	// the UI for all menu labels and text screens.
	public static final String getText(int id) {
		// Valid ids are 0 to 42, and any other id throws ArrayIndexOutOfBoundsException. Ids are
		// array positions, so inserting an entry shifts every later id. Entries 30 and 31 are the
		// two halves of one sentence.
		return texts[id];
	}
}
