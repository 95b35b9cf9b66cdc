-- Schema and sample data of the EPG service's database "epg", which stubs/epg/EpgService.kt builds at start.
CREATE TABLE now_playing (
    id INTEGER PRIMARY KEY,
    channel_name VARCHAR,
    channel_id VARCHAR,
    titolo_programma VARCHAR,
    descrizione_programma VARCHAR
);
INSERT INTO now_playing VALUES (1, 'Rai 1', 'rai1.it', 'TG1', 'Il telegiornale della sera');
INSERT INTO now_playing VALUES (2, 'Rai 2', 'rai2.it', 'Tg2 Post', 'Approfondimento sui fatti del giorno');
INSERT INTO now_playing VALUES (3, 'Rai News', 'news.it', 'Rai News 24', 'Notizie in diretta');
