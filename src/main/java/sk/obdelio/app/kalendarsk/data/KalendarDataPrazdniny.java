/*
 * Holds a fixed, hand-written table of school holiday periods as a single static array with no
 * methods. Each entry is built from a label and six integers, and the array is only read by
 * whatever code in this package looks up `prazdniny`. Entries are listed in order of their first
 * date. Spring holidays appear three times a year with different region codes in the label, one
 * week apart.
 */
package sk.obdelio.app.kalendarsk.data;

/**
 * Serves only as a holder for the table. Nothing here is computed at run time beyond building the
 * array once when the class is first initialized.
 */
public class KalendarDataPrazdniny {

	/**
	 * The six integers read as a start and an end in day, month, year order. For example,
	 * `30,10,2020,2,11,2020` runs from 30,10,2020 to 2,11,2020, and a one-day entry such as
	 * `4,2,2022,4,2,2022` repeats the same triple. New rows should keep that argument order and
	 * the ascending order of start values. `final` fixes only the array reference: its slots can
	 * still be reassigned by code in this package, since the field has package-private access.
	 */
	static final Prazdniny []prazdniny=
	{
new Prazdniny("Jesenné prázdniny",30,10,2020,2,11,2020)
,new Prazdniny("Jesenné prázdniny",6,11,2020,9,11,2020)
,new Prazdniny("Vianočné prázdniny",21,12,2020,8,1,2021)
,new Prazdniny("Jarné prázdniny (BB, ZA, TN)",15,2,2021,19,2,2021)
,new Prazdniny("Jarné prázdniny (KE, PO)",22,2,2021,26,2,2021)
,new Prazdniny("Jarné prázdniny (BA, NR, TT)",1,3,2021,5,3,2021)
,new Prazdniny("Veľkonočné prázdniny",1,4,2021,6,4,2021)
,new Prazdniny("Letné prázdniny",1,7,2021,31,8,2021)
,new Prazdniny("Jesenné prázdniny",28,10,2021,29,10,2021)
,new Prazdniny("Vianočné prázdniny",20,12,2021,7,1,2022)
,new Prazdniny("Polročné prázdniny",4,2,2022,4,2,2022)
,new Prazdniny("Jarné prázdniny (KE, PO)",21,2,2022,25,2,2022)
,new Prazdniny("Jarné prázdniny (BA, NR, TT)",28,2,2022,4,3,2022)
,new Prazdniny("Jarné prázdniny (BB, ZA, TN)",7,3,2022,11,3,2022)
,new Prazdniny("Veľkonočné prázdniny",14,4,2022,19,4,2022)
,new Prazdniny("Letné prázdniny",1,7,2022,31,8,2022)
,new Prazdniny("Jesenné prázdniny",28,10,2022,31,10,2022)
,new Prazdniny("Vianočné prázdniny",23,12,2022,7,1,2023)
,new Prazdniny("Jarné prázdniny (BA, NR, TT)",20,2,2023,24,2,2023)
,new Prazdniny("Jarné prázdniny (BB, ZA, TN)",27,2,2023,3,3,2023)
,new Prazdniny("Jarné prázdniny (KE, PO)",6,3,2023,10,3,2023)
,new Prazdniny("Veľkonočné prázdniny",6,4,2023,11,4,2023)
,new Prazdniny("Letné prázdniny",1,7,2023,31,8,2023)
,new Prazdniny("Jesenné prázdniny",30,10,2023,31,10,2023)
,new Prazdniny("Vianočné prázdniny",27,12,2023,5,1,2024)
,new Prazdniny("Jarné prázdniny (BB, ZA, TN)",19,2,2024,23,2,2024)
,new Prazdniny("Jarné prázdniny (KE, PO)",26,2,2024,1,3,2024)
,new Prazdniny("Jarné prázdniny (BA, NR, TT)",4,3,2024,8,3,2024)
,new Prazdniny("Veľkonočné prázdniny",28,3,2024,2,4,2024)
,new Prazdniny("Letné prázdniny",1,7,2024,1,9,2024)
,new Prazdniny("Jesenné prázdniny",30,10,2024,31,10,2024)
,new Prazdniny("Vianočné prázdniny",23,12,2024,7,1,2025)
,new Prazdniny("Jarné prázdniny (KE, PO)",17,2,2025,21,2,2025)
,new Prazdniny("Jarné prázdniny (BA, NR, TT)",24,2,2025,28,2,2025)
,new Prazdniny("Jarné prázdniny (BB, ZA, TN)",3,3,2025,7,3,2025)
,new Prazdniny("Veľkonočné prázdniny",17,4,2025,22,4,2025)
,new Prazdniny("Letné prázdniny",30,6,2025,28,8,2025)
,new Prazdniny("Jesenné prázdniny",30,10,2025,31,10,2025)
,new Prazdniny("Vianočné prázdniny",22,12,2025,7,1,2026)
,new Prazdniny("Polročné prázdniny",2,2,2026,2,2,2026)
,new Prazdniny("Jarné prázdniny (BA, NR, TT)",16,2,2026,20,2,2026)
,new Prazdniny("Jarné prázdniny (BB, ZA, TN)",23,2,2026,27,2,2026)
,new Prazdniny("Jarné prázdniny (KE, PO)",2,3,2026,6,3,2026)
,new Prazdniny("Veľkonočné prázdniny",2,4,2026,7,4,2026)
,new Prazdniny("Letné prázdniny",1,7,2026,31,8,2026)
,new Prazdniny("Jesenné prázdniny",29,10,2026,30,10,2026)
,new Prazdniny("Vianočné prázdniny",23,12,2026,7,1,2027)
,new Prazdniny("Polročné prázdniny",1,2,2027,1,2,2027)
,new Prazdniny("Jarné prázdniny (BB, ZA, TN)",15,2,2027,19,2,2027)
,new Prazdniny("Jarné prázdniny (KE, PO)",22,2,2027,26,2,2027)
,new Prazdniny("Jarné prázdniny (BA, NR, TT)",1,3,2027,5,3,2027)
,new Prazdniny("Veľkonočné prázdniny",25,3,2027,30,3,2027)
,new Prazdniny("Letné prázdniny",1,7,2027,31,8,2027)
,new Prazdniny("Jesenné prázdniny",28,10,2027,29,10,2027)
,new Prazdniny("Vianočné prázdniny",23,12,2027,7,1,2028)
,new Prazdniny("Polročné prázdniny",4,2,2028,4,2,2028)
,new Prazdniny("Jarné prázdniny (KE, PO)",21,2,2028,25,2,2028)
,new Prazdniny("Jarné prázdniny (BA, NR, TT)",28,2,2028,3,3,2028)
,new Prazdniny("Jarné prázdniny (BB, ZA, TN)",6,3,2028,10,3,2028)
,new Prazdniny("Veľkonočné prázdniny",13,4,2028,18,4,2028)
,new Prazdniny("Letné prázdniny",3,7,2028,1,9,2028)

	};
}
