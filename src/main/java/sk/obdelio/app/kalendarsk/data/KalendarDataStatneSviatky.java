package sk.obdelio.app.kalendarsk.data;

import java.util.HashMap;

/** Informácie o štátnych sviatkoch na Slovensku.
 */
public class KalendarDataStatneSviatky {

    /**
     * Package-private lookup map with String keys, held separately from the array below.
     */
    static HashMap<String, StatnySviatok> hmStatneSviatky = new HashMap<String, StatnySviatok>();
    /**
     * Holiday rows in date order, from 24.12.2020 through 6.1.2028; dates outside that range have
     * no row here.
     */
    public static final StatnySviatok[] statneSviatky = {
            //Štedrý deň
            new StatnySviatok("Štedrý deň", "deň pracovného pokoja", 24, 12, 2020, true),
            //Prvý sviatok vianočný
            new StatnySviatok("Prvý sviatok vianočný", "deň pracovného pokoja", 25, 12, 2020, true),
            //Druhý sviatok vianočný
            new StatnySviatok("Druhý sviatok vianočný", "deň pracovného pokoja", 26, 12, 2020, true),

            //Deň vzniku Slovenskej republiky
            new StatnySviatok("Deň vzniku Slovenskej republiky", "štátny sviatok", 1, 1, 2021, true),
            //Zjavenie Pána (Traja králi)
            new StatnySviatok("Zjavenie Pána (Traja králi)", "deň pracovného pokoja", 6, 1, 2021, true),
            //Veľký piatok
            new StatnySviatok("Veľký piatok", "deň pracovného pokoja", 2, 4, 2021, true),
            //Veľkonočný pondelok
            new StatnySviatok("Veľkonočný pondelok", "deň pracovného pokoja", 5, 4, 2021, true),
            //Sviatok práce
            new StatnySviatok("Sviatok práce", "deň pracovného pokoja", 1, 5, 2021, true),
            //Deň víťazstva nad fašizmom
            new StatnySviatok("Deň víťazstva nad fašizmom", "deň pracovného pokoja", 8, 5, 2021, true),
            //Sviatok svätého Cyrila a Metoda
            new StatnySviatok("Sviatok svätého Cyrila a Metoda", "štátny sviatok", 5, 7, 2021, true),
            //Výročie SNP
            new StatnySviatok("Výročie SNP", "štátny sviatok", 29, 8, 2021, true),
            //Deň Ústavy Slovenskej republiky
            new StatnySviatok("Deň Ústavy Slovenskej republiky", "štátny sviatok", 1, 9, 2021, true),
            //Sedembolestná Panna Mária
            new StatnySviatok("Sedembolestná Panna Mária", "deň pracovného pokoja", 15, 9, 2021, true),
            //Deň vzniku samostatného česko-slovenského štátu
            new StatnySviatok("Deň vzniku samostatného česko-slovenského štátu", "(nie je dňom pracovného pokoja)", 28, 10, 2021, false),
            //Sviatok všetkých svätých
            new StatnySviatok("Sviatok všetkých svätých", "deň pracovného pokoja", 1, 11, 2021, true),
            //Deň boja za slobodu a demokraciu
            new StatnySviatok("Deň boja za slobodu a demokraciu", "štátny sviatok", 17, 11, 2021, true),
            //Štedrý deň
            new StatnySviatok("Štedrý deň", "deň pracovného pokoja", 24, 12, 2021, true),
            //Prvý sviatok vianočný
            new StatnySviatok("Prvý sviatok vianočný", "deň pracovného pokoja", 25, 12, 2021, true),
            //Druhý sviatok vianočný
            new StatnySviatok("Druhý sviatok vianočný", "deň pracovného pokoja", 26, 12, 2021, true),

            //Deň vzniku Slovenskej republiky
            new StatnySviatok("Deň vzniku Slovenskej republiky", "štátny sviatok", 1, 1, 2022, true),
            //Zjavenie Pána (Traja králi)
            new StatnySviatok("Zjavenie Pána (Traja králi)", "deň pracovného pokoja", 6, 1, 2022, true),
            //Veľký piatok
            new StatnySviatok("Veľký piatok", "deň pracovného pokoja", 15, 4, 2022, true),
            //Veľkonočný pondelok
            new StatnySviatok("Veľkonočný pondelok", "deň pracovného pokoja", 18, 4, 2022, true),
            //Sviatok práce
            new StatnySviatok("Sviatok práce", "deň pracovného pokoja", 1, 5, 2022, true),
            //Deň víťazstva nad fašizmom
            new StatnySviatok("Deň víťazstva nad fašizmom", "deň pracovného pokoja", 8, 5, 2022, true),
            //Sviatok svätého Cyrila a Metoda
            new StatnySviatok("Sviatok svätého Cyrila a Metoda", "štátny sviatok", 5, 7, 2022, true),
            //Výročie SNP
            new StatnySviatok("Výročie SNP", "štátny sviatok", 29, 8, 2022, true),
            //Deň Ústavy Slovenskej republiky
            new StatnySviatok("Deň Ústavy Slovenskej republiky", "štátny sviatok", 1, 9, 2022, true),
            //Sedembolestná Panna Mária
            new StatnySviatok("Sedembolestná Panna Mária", "deň pracovného pokoja", 15, 9, 2022, true),
            //Deň vzniku samostatného česko-slovenského štátu
            new StatnySviatok("Deň vzniku samostatného česko-slovenského štátu", "(nie je dňom pracovného pokoja)", 28, 10, 2022, false),
            //Sviatok všetkých svätých
            new StatnySviatok("Sviatok všetkých svätých", "deň pracovného pokoja", 1, 11, 2022, true),
            //Deň boja za slobodu a demokraciu
            new StatnySviatok("Deň boja za slobodu a demokraciu", "štátny sviatok", 17, 11, 2022, true),
            //Štedrý deň
            new StatnySviatok("Štedrý deň", "deň pracovného pokoja", 24, 12, 2022, true),
            //Prvý sviatok vianočný
            new StatnySviatok("Prvý sviatok vianočný", "deň pracovného pokoja", 25, 12, 2022, true),
            //Druhý sviatok vianočný
            new StatnySviatok("Druhý sviatok vianočný", "deň pracovného pokoja", 26, 12, 2022, true),

            //Deň vzniku Slovenskej republiky
            new StatnySviatok("Deň vzniku Slovenskej republiky", "štátny sviatok", 1, 1, 2023, true),
            //Zjavenie Pána (Traja králi)
            new StatnySviatok("Zjavenie Pána (Traja králi)", "deň pracovného pokoja", 6, 1, 2023, true),
            //Veľký piatok
            new StatnySviatok("Veľký piatok", "deň pracovného pokoja", 7, 4, 2023, true),
            //Veľkonočný pondelok
            new StatnySviatok("Veľkonočný pondelok", "deň pracovného pokoja", 10, 4, 2023, true),
            //Sviatok práce
            new StatnySviatok("Sviatok práce", "deň pracovného pokoja", 1, 5, 2023, true),
            //Deň víťazstva nad fašizmom
            new StatnySviatok("Deň víťazstva nad fašizmom", "deň pracovného pokoja", 8, 5, 2023, true),
            //Sviatok svätého Cyrila a Metoda
            new StatnySviatok("Sviatok svätého Cyrila a Metoda", "štátny sviatok", 5, 7, 2023, true),
            //Výročie SNP
            new StatnySviatok("Výročie SNP", "štátny sviatok", 29, 8, 2023, true),
            //Deň Ústavy Slovenskej republiky
            new StatnySviatok("Deň Ústavy Slovenskej republiky", "štátny sviatok", 1, 9, 2023, true),
            //Sedembolestná Panna Mária
            new StatnySviatok("Sedembolestná Panna Mária", "deň pracovného pokoja", 15, 9, 2023, true),
            //Deň vzniku samostatného česko-slovenského štátu
            new StatnySviatok("Deň vzniku samostatného česko-slovenského štátu", "(nie je dňom pracovného pokoja)", 28, 10, 2023, false),
            //Sviatok všetkých svätých
            new StatnySviatok("Sviatok všetkých svätých", "deň pracovného pokoja", 1, 11, 2023, true),
            //Deň boja za slobodu a demokraciu
            new StatnySviatok("Deň boja za slobodu a demokraciu", "štátny sviatok", 17, 11, 2023, true),
            //Štedrý deň
            new StatnySviatok("Štedrý deň", "deň pracovného pokoja", 24, 12, 2023, true),
            //Prvý sviatok vianočný
            new StatnySviatok("Prvý sviatok vianočný", "deň pracovného pokoja", 25, 12, 2023, true),
            //Druhý sviatok vianočný
            new StatnySviatok("Druhý sviatok vianočný", "deň pracovného pokoja", 26, 12, 2023, true),

            //Deň vzniku Slovenskej republiky
            new StatnySviatok("Deň vzniku Slovenskej republiky", "štátny sviatok", 1, 1, 2024, true),
            //Zjavenie Pána (Traja králi)
            new StatnySviatok("Zjavenie Pána (Traja králi)", "deň pracovného pokoja", 6, 1, 2024, true),
            //Veľký piatok
            new StatnySviatok("Veľký piatok", "deň pracovného pokoja", 29, 3, 2024, true),
            //Veľkonočný pondelok
            new StatnySviatok("Veľkonočný pondelok", "deň pracovného pokoja", 1, 4, 2024, true),
            //Sviatok práce
            new StatnySviatok("Sviatok práce", "deň pracovného pokoja", 1, 5, 2024, true),
            //Deň víťazstva nad fašizmom
            new StatnySviatok("Deň víťazstva nad fašizmom", "deň pracovného pokoja", 8, 5, 2024, true),
            //Sviatok svätého Cyrila a Metoda
            new StatnySviatok("Sviatok svätého Cyrila a Metoda", "štátny sviatok", 5, 7, 2024, true),
            //Výročie SNP
            new StatnySviatok("Výročie SNP", "štátny sviatok", 29, 8, 2024, true),
            //Deň Ústavy Slovenskej republiky
            new StatnySviatok("Deň Ústavy Slovenskej republiky", "(nie je dňom pracovného pokoja)", 1, 9, 2024, false),
            //Sedembolestná Panna Mária
            new StatnySviatok("Sedembolestná Panna Mária", "deň pracovného pokoja", 15, 9, 2024, true),
            //Deň vzniku samostatného česko-slovenského štátu
            new StatnySviatok("Deň vzniku samostatného česko-slovenského štátu", "(nie je dňom pracovného pokoja)", 28, 10, 2024, false),
            //Sviatok všetkých svätých
            new StatnySviatok("Sviatok všetkých svätých", "deň pracovného pokoja", 1, 11, 2024, true),
            //Deň boja za slobodu a demokraciu
            new StatnySviatok("Deň boja za slobodu a demokraciu", "štátny sviatok", 17, 11, 2024, true),
            //Štedrý deň
            new StatnySviatok("Štedrý deň", "deň pracovného pokoja", 24, 12, 2024, true),
            //Prvý sviatok vianočný
            new StatnySviatok("Prvý sviatok vianočný", "deň pracovného pokoja", 25, 12, 2024, true),
            //Druhý sviatok vianočný
            new StatnySviatok("Druhý sviatok vianočný", "deň pracovného pokoja", 26, 12, 2024, true),

            //Deň vzniku Slovenskej republiky
            new StatnySviatok("Deň vzniku Slovenskej republiky", "štátny sviatok", 1, 1, 2025, true),
            //Zjavenie Pána (Traja králi)
            new StatnySviatok("Zjavenie Pána (Traja králi)", "deň pracovného pokoja", 6, 1, 2025, true),
            //Veľký piatok
            new StatnySviatok("Veľký piatok", "deň pracovného pokoja", 18, 4, 2025, true),
            //Veľkonočný pondelok
            new StatnySviatok("Veľkonočný pondelok", "deň pracovného pokoja", 21, 4, 2025, true),
            //Sviatok práce
            new StatnySviatok("Sviatok práce", "deň pracovného pokoja", 1, 5, 2025, true),
            //Deň víťazstva nad fašizmom
            new StatnySviatok("Deň víťazstva nad fašizmom", "deň pracovného pokoja", 8, 5, 2025, true),
            //Sviatok svätého Cyrila a Metoda
            new StatnySviatok("Sviatok svätého Cyrila a Metoda", "štátny sviatok", 5, 7, 2025, true),
            //Výročie SNP
            new StatnySviatok("Výročie SNP", "štátny sviatok", 29, 8, 2025, true),
            //Deň Ústavy Slovenskej republiky
            new StatnySviatok("Deň Ústavy Slovenskej republiky", "(nie je dňom pracovného pokoja)", 1, 9, 2025, false),
            //Sedembolestná Panna Mária
            new StatnySviatok("Sedembolestná Panna Mária", "deň pracovného pokoja", 15, 9, 2025, true),
            //Deň vzniku samostatného česko-slovenského štátu
            new StatnySviatok("Deň vzniku samostatného česko-slovenského štátu", "(nie je dňom pracovného pokoja)", 28, 10, 2025, false),
            //Sviatok všetkých svätých
            new StatnySviatok("Sviatok všetkých svätých", "deň pracovného pokoja", 1, 11, 2025, true),
            //Deň boja za slobodu a demokraciu
            new StatnySviatok("Deň boja za slobodu a demokraciu", "(nie je dňom pracovného pokoja)", 17, 11, 2025, false),
            //Štedrý deň
            new StatnySviatok("Štedrý deň", "deň pracovného pokoja", 24, 12, 2025, true),
            //Prvý sviatok vianočný
            new StatnySviatok("Prvý sviatok vianočný", "deň pracovného pokoja", 25, 12, 2025, true),
            //Druhý sviatok vianočný
            new StatnySviatok("Druhý sviatok vianočný", "deň pracovného pokoja", 26, 12, 2025, true),

            //Deň vzniku Slovenskej republiky
            new StatnySviatok("Deň vzniku Slovenskej republiky", "štátny sviatok", 1, 1, 2026, true),
            //Zjavenie Pána (Traja králi)
            new StatnySviatok("Zjavenie Pána (Traja králi)", "deň pracovného pokoja", 6, 1, 2026, true),
            //Veľký piatok
            new StatnySviatok("Veľký piatok", "deň pracovného pokoja", 3, 4, 2026, true),
            //Veľkonočný pondelok
            new StatnySviatok("Veľkonočný pondelok", "deň pracovného pokoja", 6, 4, 2026, true),
            //Sviatok práce
            new StatnySviatok("Sviatok práce", "deň pracovného pokoja", 1, 5, 2026, true),
            //Deň víťazstva nad fašizmom
            new StatnySviatok("Deň víťazstva nad fašizmom", "(nie je dňom pracovného pokoja)", 8, 5, 2026, false),
            //Sviatok svätého Cyrila a Metoda
            new StatnySviatok("Sviatok svätého Cyrila a Metoda", "štátny sviatok", 5, 7, 2026, true),
            //Výročie SNP
            new StatnySviatok("Výročie SNP", "štátny sviatok", 29, 8, 2026, true),
            //Deň Ústavy Slovenskej republiky
            new StatnySviatok("Deň Ústavy Slovenskej republiky", "(nie je dňom pracovného pokoja)", 1, 9, 2026, false),
            //Sedembolestná Panna Mária
            new StatnySviatok("Sedembolestná Panna Mária", "(nie je dňom pracovného pokoja)", 15, 9, 2026, false),
            //Deň vzniku samostatného česko-slovenského štátu
            new StatnySviatok("Deň vzniku samostatného česko-slovenského štátu", "(nie je dňom pracovného pokoja)", 28, 10, 2026, false),
            //Sviatok všetkých svätých
            new StatnySviatok("Sviatok všetkých svätých", "deň pracovného pokoja", 1, 11, 2026, true),
            //Deň boja za slobodu a demokraciu
            new StatnySviatok("Deň boja za slobodu a demokraciu", "(nie je dňom pracovného pokoja)", 17, 11, 2026, false),
            //Štedrý deň
            new StatnySviatok("Štedrý deň", "deň pracovného pokoja", 24, 12, 2026, true),
            //Prvý sviatok vianočný
            new StatnySviatok("Prvý sviatok vianočný", "deň pracovného pokoja", 25, 12, 2026, true),
            //Druhý sviatok vianočný
            new StatnySviatok("Druhý sviatok vianočný", "deň pracovného pokoja", 26, 12, 2026, true),

            //Deň vzniku Slovenskej republiky
            new StatnySviatok("Deň vzniku Slovenskej republiky", "štátny sviatok", 1, 1, 2027, true),
            //Zjavenie Pána (Traja králi)
            new StatnySviatok("Zjavenie Pána (Traja králi)", "deň pracovného pokoja", 6, 1, 2027, true),
            //Veľký piatok
            new StatnySviatok("Veľký piatok", "deň pracovného pokoja", 26, 3, 2027, true),
            //Veľkonočný pondelok
            new StatnySviatok("Veľkonočný pondelok", "deň pracovného pokoja", 29, 3, 2027, true),
            //Sviatok práce
            new StatnySviatok("Sviatok práce", "deň pracovného pokoja", 1, 5, 2027, true),
            //Deň víťazstva nad fašizmom
            new StatnySviatok("Deň víťazstva nad fašizmom", "deň pracovného pokoja", 8, 5, 2027, true),
            //Sviatok svätého Cyrila a Metoda
            new StatnySviatok("Sviatok svätého Cyrila a Metoda", "štátny sviatok", 5, 7, 2027, true),
            //Výročie SNP
            new StatnySviatok("Výročie SNP", "štátny sviatok", 29, 8, 2027, true),
            //Deň Ústavy Slovenskej republiky
            new StatnySviatok("Deň Ústavy Slovenskej republiky", "(nie je dňom pracovného pokoja)", 1, 9, 2027, false),
            //Sedembolestná Panna Mária
            new StatnySviatok("Sedembolestná Panna Mária", "deň pracovného pokoja", 15, 9, 2027, true),
            //Deň vzniku samostatného česko-slovenského štátu
            new StatnySviatok("Deň vzniku samostatného česko-slovenského štátu", "(nie je dňom pracovného pokoja)", 28, 10, 2027, false),
            //Sviatok všetkých svätých
            new StatnySviatok("Sviatok všetkých svätých", "deň pracovného pokoja", 1, 11, 2027, true),
            //Deň boja za slobodu a demokraciu
            new StatnySviatok("Deň boja za slobodu a demokraciu", "(nie je dňom pracovného pokoja)", 17, 11, 2027, false),
            //Štedrý deň
            new StatnySviatok("Štedrý deň", "deň pracovného pokoja", 24, 12, 2027, true),
            //Prvý sviatok vianočný
            new StatnySviatok("Prvý sviatok vianočný", "deň pracovného pokoja", 25, 12, 2027, true),
            //Druhý sviatok vianočný
            new StatnySviatok("Druhý sviatok vianočný", "deň pracovného pokoja", 26, 12, 2027, true),

            //Deň vzniku Slovenskej republiky
            new StatnySviatok("Deň vzniku Slovenskej republiky", "štátny sviatok", 1, 1, 2028, true),
            //Zjavenie Pána (Traja králi)
            new StatnySviatok("Zjavenie Pána (Traja králi)", "deň pracovného pokoja", 6, 1, 2028, true)
    };
}
