/*
 * Serves the app's calendar data through static lookups. Name days and nicknames come from per-day
 * string tables, indexed by the day's position in a 366-day year. Public holidays and moon phases
 * come from maps keyed by a yyyyMMdd string, and school holidays from a scan of date ranges.
 * init() must run before the map lookups, because it builds the list of displayable months and
 * fills both maps from their source arrays.
 */
package sk.obdelio.app.kalendarsk.data;

import android.text.format.Time;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public abstract class KalendarData {
	// rok, v ktorom zaciname zobrazovat kalendar 
	public static final int kalendarRokZac = 2021;
	public static final int kalendarMesiacZac = 1;
	// rok, do ktoreho zobrazenie konci
	public static final int kalendarRokKon = 2027;
	public static final int kalendarMesiacKon = 12; 
	
	// februar ma 29 dni, zoznamy mien obsahuju aj 29. februar
	public static final int[] daysOfMonths = {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
	/**
	 * Filled by init() with one entry per month from the start to the end constants, holding
	 * 1-based months.
	 */
	public static ArrayList<MesiacRok> zobrazitelneMesiace = new ArrayList<MesiacRok>();
	static ArrayList<StatnySviatok> zobrazeneSviatky = new ArrayList<StatnySviatok>();
	static ArrayList<Prazdniny> zobrazenePrazdniny = new ArrayList<Prazdniny>();

	public static ArrayList<String> getDnesneMeniny() {
		Calendar dnesnyDatum = Calendar.getInstance();
		dnesnyDatum.setTime(new Date());
		int den = dnesnyDatum.get(Calendar.DAY_OF_MONTH);
		// Calendar.MONTH is 0-based, which matches how getMeniny indexes daysOfMonths with
		// DenMesiacRok.mesiac.
		int mesiac = dnesnyDatum.get(Calendar.MONTH);
		int rok = dnesnyDatum.get(Calendar.YEAR);
		DenMesiacRok denMesiacRok = new DenMesiacRok(den, mesiac, rok);
		String menina = getMeniny(denMesiacRok);
		ArrayList<String> meniny = new ArrayList<String>(0);
		
		// A blank table entry yields an empty list; otherwise the comma-separated names are split
		// and each is trimmed.
		if (menina.trim().length() != 0) {
			String[] label = menina.split(",");
	        for( int i = 0 ; i < label.length ; i++ )
	        {
	        	meniny.add(label[ i ].trim());
			}
		}

		return meniny;
	}

	/**
	 * Names come first, then nicknames; an entry that appears in both is added twice.
	 */
	public static ArrayList<String> getMeninyPrezyvky(DenMesiacRok denMesiacRok) {
		ArrayList<String> menoPrezyvka = new ArrayList<String>(0);		
		String menina = getMeniny(denMesiacRok);
		if (menina.trim().length() != 0) {
			String[] label = menina.split(",");
	        for( int i = 0 ; i < label.length ; i++ )
	        {
	        	menoPrezyvka.add(label[ i ].trim());
			}
		}
		String prezyvky = getPrezyvky(denMesiacRok);
		if (prezyvky.trim().length() != 0) {
			String[] label = prezyvky.split(",");
	        for( int i = 0 ; i < label.length ; i++ )
	        {
	        	menoPrezyvka.add(label[ i ].trim());
			}
		}

		return menoPrezyvka;
	}

	public static String getMeniny(DenMesiacRok denMesiacRok) {
		int den = denMesiacRok.den;
		int mesiac = denMesiacRok.mesiac;		
        // Sums the lengths of the months before the 0-based mesiac, then adds the 1-based day,
        // e.g. den 5, mesiac 1 gives 31+5-1 = 35.
        int d = 0;
        for (int m = 0; m < mesiac; m++)
			d += daysOfMonths[m];
        return KalendarDataMena.mena[d+den-1];
	}

	public static String getPrezyvky(DenMesiacRok denMesiacRok) {
		int den = denMesiacRok.den;
		int mesiac = denMesiacRok.mesiac;		
        int d = 0;
        for (int m = 0; m < mesiac; m++)
			d += daysOfMonths[m];
        return KalendarDataPrezyvky.prezyvky[d+den-1];
	}

	public static String[] getPrezyvky() {
		return KalendarDataPrezyvky.prezyvky;
	}

	// kluc je datum vo formate yyyyMMdd
	public static StatnySviatok findStatnySviatok(DenMesiacRok denMesiacRok) {
       // The month is stored 0-based, hence +1, e.g. 5 March 2024 gives "20240305"; returns null
       // when the date has no entry or init() has not run.
       return KalendarDataStatneSviatky.hmStatneSviatky.get(String.format("%04d", denMesiacRok.rok) + String.format("%02d", denMesiacRok.mesiac+1) + String.format("%02d", denMesiacRok.den)) ;
	};
	
	public static ArrayList<Prazdniny> findPrazdniny(DenMesiacRok denMesiacRok) {
		ArrayList<Prazdniny> rv = new ArrayList<Prazdniny>();
		Time datumPrazdniny = new Time();
		// Time.set takes a 0-based month, the same as DenMesiacRok; both range ends are inclusive,
		// and overlapping holidays are all returned.
		datumPrazdniny.set(denMesiacRok.den, denMesiacRok.mesiac, denMesiacRok.rok);
		for (int i = 0; i < KalendarDataPrazdniny.prazdniny.length; i++) {
			Prazdniny p = KalendarDataPrazdniny.prazdniny[i];
			if ((Time.compare(p.datumZac,datumPrazdniny) <= 0) && (Time.compare(p.datumKon,datumPrazdniny) >=0)) {
				rv.add(p);
			}
		}
	return rv; 
	}

	public static int findMoonPhase(DenMesiacRok denMesiacRok) {
		Integer rv = KalendarDataMoonPhase.hmMoonPhase.get(String.format("%04d", denMesiacRok.rok) + String.format("%02d", denMesiacRok.mesiac+1) + String.format("%02d", denMesiacRok.den)) ;
       // Dates without a phase map to 0.
       return rv == null ? 0 : rv;
	};
	
	
	
	public static void init() {
		zobrazitelneMesiace.clear();
		Calendar datum = Calendar.getInstance();
		// Calendar months are 0-based, hence the -1.
		datum.set(kalendarRokZac,KalendarData.kalendarMesiacZac-1,1);
		int mesiac = datum.get(Calendar.MONTH) + 1 ;
		int rok = datum.get(Calendar.YEAR);

		zobrazitelneMesiace.add(new MesiacRok(mesiac,rok));

		// Appends one month at a time until the end month and year are reached, which gives 84
		// entries for 2021-01 through 2027-12.
		while (true) {
			datum.add(Calendar.MONTH, 1);
			mesiac = datum.get(Calendar.MONTH) + 1 ;
			rok = datum.get(Calendar.YEAR);
			zobrazitelneMesiace.add(new MesiacRok(mesiac,rok));
			if ( (mesiac == kalendarMesiacKon) && (rok == kalendarRokKon) ) {
				break;
			}
		}
	
		// Clearing first keeps repeated init() calls from keeping stale entries; for a duplicate
		// key, the later array entry wins.
		KalendarDataMoonPhase.hmMoonPhase.clear();

		for (MoonPhase m : KalendarDataMoonPhase.moonPhases) {
			KalendarDataMoonPhase.hmMoonPhase.put(m.key, m.moonPhase);
		}
		
		KalendarDataStatneSviatky.hmStatneSviatky.clear();

		for (StatnySviatok s : KalendarDataStatneSviatky.statneSviatky) {
			KalendarDataStatneSviatky.hmStatneSviatky.put(s.key, s);
		}
		
	}
	    	
}
