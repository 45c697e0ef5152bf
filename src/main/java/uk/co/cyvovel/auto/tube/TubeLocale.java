/*
 * Maps a language tag onto one of three supported codes and returns fixed interface text in that
 * language. Nearly every text method passes its tag to tr, which normalizes it and picks one of
 * three literal variants. tabLabel does its own normalize switch and looks up a tab id. Null,
 * blank or unrecognised tags never fail: they fall back to the device language or to English.
 * Flags such as ghost, remoteMode or unverified choose between two sets of wording before the
 * language is picked.
 */
package uk.co.cyvovel.auto.tube;

import java.util.Locale;

/** UI strings in English, Spanish and French, chosen by language tag. */
public final class TubeLocale {
    /**
     * These three codes are the only values normalize returns, and tr and tabLabel use them as
     * switch case labels, so they must stay compile-time constants.
     */
    public static final String EN = "en";
    public static final String ES = "es";
    public static final String FR = "fr";

    /**
     * CODES and LABELS are parallel arrays: the label at each index is the native name of the code
     * at the same index, so reordering one without the other mismatches them.
     */
    public static final String[] CODES = {EN, ES, FR};
    public static final String[] LABELS = {"English", "Español", "Français"};

    private TubeLocale() {
    }

    /**
     * Returns only EN, ES or FR, never null. A present tag is matched by prefix after trimming and
     * lowercasing, so "es-MX" gives "es", " FR_ca " gives "fr" and "de" gives "en". Any tag
     * starting with those two letters matches, not only an exact subtag.
     */
    public static String normalize(String tag) {
        if (tag == null || tag.isBlank()) {
            // With no usable tag the JVM default locale's language decides, so the same null input
            // can give different results on differently configured devices.
            String lang = Locale.getDefault().getLanguage();
            if ("es".equalsIgnoreCase(lang)) {
                return ES;
            }
            if ("fr".equalsIgnoreCase(lang)) {
                return FR;
            }
            return EN;
        }
        // Lowercasing with Locale.ROOT keeps the prefix test independent of the default locale's
        // case rules.
        String t = tag.trim().toLowerCase(Locale.ROOT);
        if (t.startsWith("es")) {
            return ES;
        }
        if (t.startsWith("fr")) {
            return FR;
        }
        return EN;
    }

    /**
     * Gives the same native spellings as LABELS, after normalizing, so a null tag names the
     * device-default language.
     */
    public static String languageName(String tag) {
        String lang = normalize(tag);
        if (ES.equals(lang)) {
            return "Español";
        }
        if (FR.equals(lang)) {
            return "Français";
        }
        return "English";
    }

    /**
     * All three variants are evaluated by the caller before this runs, so any string building in
     * the arguments happens for every language. Because normalize never returns null, the String
     * switch cannot throw here, and EN shares the default branch.
     */
    public static String tr(String tag, String en, String es, String fr) {
        switch (normalize(tag)) {
            case ES:
                return es;
            case FR:
                return fr;
            case EN:
            default:
                return en;
        }
    }

    public static String back(String tag) {
        return tr(tag, "‹ Back", "‹ Atrás", "‹ Retour");
    }

    /**
     * The ghost flag selects a privacy-focused heading and subtitle; otherwise the general music
     * wording is used.
     */
    public static String heroHeading(String tag, boolean ghost) {
        if (ghost) {
            return tr(tag,
                "Private media. No app analytics.",
                "Medios privados. Sin analítica en la app.",
                "Médias privés. Sans analytique dans l’app.");
        }
        return tr(tag,
            "Your music. Your way.",
            "Tu música. A tu manera.",
            "Votre musique. À votre façon.");
    }

    public static String heroSubtitle(String tag, boolean ghost) {
        if (ghost) {
            return tr(tag,
                "No GhostTube analytics; streams connect directly to media providers. App-scoped downloads & QR links.",
                "Sin analítica de GhostTube; la reproducción conecta con proveedores externos. Descargas locales y enlaces QR.",
                "Sans analytique GhostTube ; la lecture se connecte aux fournisseurs médias. Téléchargements locaux et liens QR.");
        }
        return tr(tag,
            "Find a track. Keep it close.",
            "Encuentra una pista. Guárdala contigo.",
            "Trouvez un titre. Gardez-le près de vous.");
    }

    public static String searchHint(String tag) {
        return tr(tag,
            "Artist, song or music video",
            "Artista, canción o vídeo musical",
            "Artiste, titre ou clip vidéo");
    }

    public static String searchButton(String tag) {
        return tr(tag, "Search", "Buscar", "Rechercher");
    }

    public static String chipAll(String tag) {
        return tr(tag, "All", "Todo", "Tout");
    }

    public static String chipSongs(String tag) {
        return tr(tag, "Songs", "Canciones", "Titres");
    }

    public static String chipVideos(String tag) {
        return tr(tag, "Videos", "Vídeos", "Vidéos");
    }

    public static String chipAlbums(String tag) {
        return tr(tag, "Albums", "Álbumes", "Albums");
    }

    public static String chipPlaylists(String tag) {
        return tr(tag, "Playlists", "Listas", "Playlists");
    }

    public static String chipChannels(String tag) {
        return tr(tag, "Channels", "Canales", "Chaînes");
    }

    /**
     * Translates a tab id that is an English label, matched exactly and case-sensitively. English
     * tags and unknown ids return the id unchanged, so "Home" in Spanish gives "Inicio" but "home"
     * stays "home". For Spanish and French the inner String switch throws NullPointerException on
     * a null id; for English a null id is returned as is.
     */
    public static String tabLabel(String tag, String id) {
        switch (normalize(tag)) {
            case ES:
                switch (id) {
                    case "Home": return "Inicio";
                    case "Library": return "Biblioteca";
                    case "Subscriptions": return "Suscripciones";
                    case "Shorts": return "Shorts";
                    case "Search": return "Buscar";
                    case "Downloads": return "Descargas";
                    case "Favourites": return "Favoritos";
                    case "Playlists": return "Listas";
                    default: return id;
                }
            case FR:
                switch (id) {
                    case "Home": return "Accueil";
                    case "Library": return "Bibliothèque";
                    case "Subscriptions": return "Abonnements";
                    case "Shorts": return "Shorts";
                    case "Search": return "Recherche";
                    case "Downloads": return "Téléchargements";
                    case "Favourites": return "Favoris";
                    case "Playlists": return "Playlists";
                    default: return id;
                }
            default:
                return id;
        }
    }

    /**
     * remoteMode swaps the hint for one that mentions searching with a remote instead of importing
     * music from the phone.
     */
    public static String defaultStatus(String tag, boolean remoteMode) {
        if (remoteMode) {
            return tr(tag,
                "Search online with the remote. Saved tracks stay in Library.",
                "Busca en línea con el mando. Las pistas guardadas quedan en Biblioteca.",
                "Recherchez en ligne avec la télécommande. Vos titres restent dans Bibliothèque.");
        }
        return tr(tag,
            "Search online, or import the music already on your phone.",
            "Busca en línea o importa la música de tu teléfono.",
            "Recherchez en ligne ou importez la musique de votre téléphone.");
    }

    /**
     * The app name is chosen by the ghost flag and left untranslated inside every language's
     * greeting.
     */
    public static String welcome(String tag, boolean ghost) {
        String app = ghost ? "GhostTube" : "Pharoah Tube";
        return tr(tag,
            "Welcome to " + app,
            "Bienvenido a " + app,
            "Bienvenue sur " + app);
    }

    public static String nothingPlaying(String tag) {
        return tr(tag, "Nothing playing", "Nada en reproducción", "Aucune lecture en cours");
    }

    public static String pickTrackToStart(String tag) {
        return tr(tag, "Pick a track to start", "Elige una pista para empezar", "Choisissez un titre pour commencer");
    }

    public static String shuffle(String tag) {
        return tr(tag, "Shuffle", "Aleatorio", "Aléatoire");
    }

    /**
     * repeatOne true yields the "Repeat 1" variant, for example "Répéter 1" in French; false
     * yields the plain repeat label.
     */
    public static String repeat(String tag, boolean repeatOne) {
        if (repeatOne) {
            return tr(tag, "Repeat 1", "Repetir 1", "Répéter 1");
        }
        return tr(tag, "Repeat", "Repetir", "Répéter");
    }

    public static String watch(String tag) {
        return tr(tag, "Watch", "Ver", "Regarder");
    }

    public static String queue(String tag) {
        return tr(tag, "Queue", "Cola", "File");
    }

    public static String settingsTitle(String tag) {
        return tr(tag, "Settings", "Ajustes", "Paramètres");
    }

    public static String appLanguageTitle(String tag) {
        return tr(tag, "App language", "Idioma de la aplicación", "Langue de l’application");
    }

    /**
     * Combines the current language's native name with a translated list of all three languages,
     * so tag "es" gives "Español  ·  Inglés, Español, Francés".
     */
    public static String appLanguageSubtitle(String tag) {
        return languageName(tag) + "  ·  "
            + tr(tag, "English, Español, Français", "Inglés, Español, Francés", "Anglais, Espagnol, Français");
    }

    public static String tvPairMenuLabel(String tag) {
        return tr(tag, "QR Media Link", "Enlace QR multimedia", "Lien QR média");
    }

    public static String tvPairSubtitle(String tag) {
        return tr(tag,
            "Scan or copy a direct HTTPS media/companion URL (no live TV session)",
            "Escanea o copia un enlace HTTPS directo (sin sesión de TV en vivo)",
            "Scannez ou copiez un lien HTTPS direct (sans session TV active)");
    }

    /**
     * unverified true labels the link as a plain direct media URL; false labels it with the
     * MEDIACO wording. Both variants state that there is no live TV session.
     */
    public static String qrShareModeBadge(String tag, boolean unverified) {
        if (unverified) {
            return tr(tag,
                "DIRECT MEDIA URL  ·  NO LIVE TV SESSION",
                "URL MULTIMEDIA DIRECTA  ·  SIN SESIÓN TV",
                "URL MÉDIA DIRECTE  ·  SANS SESSION TV");
        }
        return tr(tag,
            "MEDIACO URL  ·  NO LIVE TV SESSION",
            "URL MEDIACO  ·  SIN SESIÓN TV",
            "URL MEDIACO  ·  SANS SESSION TV");
    }

    /**
     * A null or blank title counts as no title and drops the "active media" line; any other title
     * is trimmed first. The url is concatenated unchanged, so a null url appears as the text
     * "null". All three full bodies are built before tr returns one.
     */
    public static String tvPairDialogBody(String tag, String mediaTitle, String url) {
        String title = mediaTitle == null || mediaTitle.isBlank() ? "" : mediaTitle.trim();
        return tr(tag,
            (title.isEmpty()
                ? "Scan this ISO 18004 QR code on another phone or TV browser to open the direct HTTPS link:\n\n"
                : "Active media: " + title + "\n\nScan this ISO 18004 QR code to open the direct HTTPS link:\n\n")
                + url
                + "\n\nDirect HTTPS URL share only — live HomeLive TV session pairing is not active in this release.",
            (title.isEmpty()
                ? "Escanea este código QR ISO 18004 en otro teléfono o navegador de TV para abrir el enlace directo:\n\n"
                : "Pista activa: " + title + "\n\nEscanea este código QR ISO 18004 para abrir el enlace directo:\n\n")
                + url
                + "\n\nSolo comparte el enlace HTTPS directo — la vinculación de sesión en vivo con HomeLive TV no está activa en esta versión.",
            (title.isEmpty()
                ? "Scannez ce code QR ISO 18004 sur un autre téléphone ou navigateur TV pour ouvrir le lien direct :\n\n"
                : "Titre actif : " + title + "\n\nScannez ce code QR ISO 18004 pour ouvrir le lien direct :\n\n")
                + url
                + "\n\nPartage d’URL HTTPS directe uniquement — l’association de session HomeLive TV en direct n’est pas active dans cette version.");
    }

    public static String copyCodeButton(String tag) {
        return tr(tag, "Copy link", "Copiar enlace", "Copier le lien");
    }

    /**
     * The code argument is appended verbatim after the translated prefix, with French adding a
     * space before the colon.
     */
    public static String codeCopiedToast(String tag, String code) {
        return tr(tag, "Link copied: " + code, "Enlace copiado: " + code, "Lien copié : " + code);
    }

    public static String closeButton(String tag) {
        return tr(tag, "Close", "Cerrar", "Fermer");
    }

    /**
     * Uses the same ghost-to-app-name choice as welcome and blockedMessage, so those three texts
     * name the same app for a given flag.
     */
    public static String aboutTitle(String tag, boolean ghost) {
        String app = ghost ? "GhostTube" : "Pharoah Tube";
        return tr(tag,
            "About " + app,
            "Acerca de " + app,
            "À propos de " + app);
    }

    /**
     * versionName is concatenated directly. Only the ghost branch is translated; the other branch
     * returns English for every tag.
     */
    public static String aboutSubtitle(String tag, String versionName, boolean ghost) {
        if (ghost) {
            return tr(tag,
                "Version " + versionName + "  ·  mediaco.example, app-scoped offline downloads and QR media links",
                "Versión " + versionName + "  ·  mediaco.example, descargas aisladas y enlaces QR",
                "Version " + versionName + "  ·  mediaco.example, téléchargements isolés et liens QR");
        }
        return "Version " + versionName + "  ·  sources, offline downloads and car integration";
    }

    /**
     * The non-ghost branch returns fixed English paragraphs whatever the tag. Only the ghost
     * branch goes through tr, with one multi-paragraph variant per language separated by blank
     * lines.
     */
    public static String aboutBody(String tag, boolean ghost) {
        if (!ghost) {
            return "Search sources: SÉLO catalogue, YouTube, Internet Archive and Tubidy. Online searches and media requests contact those providers and their media hosts; availability depends on the provider and your connection.\n\n"
                + "YouTube video plays and saves the chosen quality’s video stream together with its audio stream.\n\n"
                + "Downloads use your data plan and device storage. Only successfully saved media is available without a network connection.\n\n"
                + "Pharoah Auto can browse Tube’s saved audio when both apps are installed with the same signature.";
        }
        return tr(tag,
            "GhostTube (example.mediaco.tube  ·  mediaco.example)\n\n"
                + "No app-side analytics or telemetry SDKs, zero accounts, and zero Google Play Services. Online searches and media streams connect directly to the selected providers (SÉLO catalogue, YouTube, Internet Archive and Tubidy) under those providers’ network policies.\n\n"
                + "Downloads save video and audio in app-scoped storage protected by Android file-based device encryption (without separate app-layer file encryption).\n\n"
                + "Signed companion updates served from companion-updates.mediaco.example.",
            "GhostTube (example.mediaco.tube  ·  mediaco.example)\n\n"
                + "Sin SDK de analítica ni telemetría en la app, sin cuentas y sin Google Play Services. Las búsquedas en línea y la reproducción se conectan directamente con los proveedores elegidos (catálogo SÉLO, YouTube, Internet Archive y Tubidy) bajo las políticas de red de cada proveedor.\n\n"
                + "Las descargas guardan audio y vídeo en el almacenamiento aislado de esta app bajo el cifrado de dispositivo de Android (sin cifrado adicional por archivo en la capa de la app).\n\n"
                + "Actualizaciones firmadas a través de companion-updates.mediaco.example.",
            "GhostTube (example.mediaco.tube  ·  mediaco.example)\n\n"
                + "Aucun SDK d’analytique ou de télémétrie dans l’application, sans compte ni Google Play Services. Les recherches en ligne et les flux médias se connectent directement aux fournisseurs choisis (catalogue SÉLO, YouTube, Internet Archive et Tubidy) selon leurs politiques réseau.\n\n"
                + "Les téléchargements enregistrent l’audio et la vidéo dans l’espace isolé de cette application protégé par le chiffrement de l’appareil Android (sans chiffrement supplémentaire au niveau de l’application).\n\n"
                + "Mises à jour signées via companion-updates.mediaco.example.");
    }

    /**
     * The app name is inserted twice in each variant, once as the subject that tried other routes
     * and once as the app to exclude from the VPN.
     */
    public static String blockedMessage(String tag, boolean ghost) {
        String app = ghost ? "GhostTube" : "Pharoah Tube";
        return tr(tag,
            "YouTube is blocking this connection right now. " + app
                + " tried its other routes. Switch between Wi‑Fi and mobile data, or exclude " + app
                + " in VPN Split tunnel, then tap to retry.",
            "YouTube está bloqueando esta conexión ahora mismo. " + app
                + " probó sus rutas alternativas. Cambia entre Wi‑Fi y datos móviles o excluye " + app
                + " en VPN Split tunnel y toca para reintentar.",
            "YouTube bloque cette connexion pour le moment. " + app
                + " a essayé ses routes alternatives. Basculez entre Wi‑Fi, données mobiles ou excluez " + app
                + " dans le VPN puis appuyez pour réessayer.");
    }

    /**
     * From here on the methods return short action and control labels, each a single tr lookup
     * with no flags.
     */
    public static String backToPreviousScreen(String tag) {
        return tr(tag, "Back to previous screen", "Volver a la pantalla anterior", "Retour à l’écran précédent");
    }

    public static String searchMusic(String tag) {
        return tr(tag, "Search music", "Buscar música", "Rechercher de la musique");
    }

    public static String openNowPlaying(String tag) {
        return tr(tag, "Open now playing", "Abrir en reproducción", "Ouvrir la lecture en cours");
    }

    public static String previousTrack(String tag) {
        return tr(tag, "Previous track", "Pista anterior", "Piste précédente");
    }

    public static String nextTrack(String tag) {
        return tr(tag, "Next track", "Pista siguiente", "Piste suivante");
    }

    public static String playLabel(String tag) {
        return tr(tag, "Play", "Reproducir", "Lire");
    }

    public static String pauseLabel(String tag) {
        return tr(tag, "Pause", "Pausar", "Pause");
    }

    public static String watchVideo(String tag) {
        return tr(tag, "Watch video", "Ver vídeo", "Regarder la vidéo");
    }

    public static String playQueue(String tag) {
        return tr(tag, "Play queue", "Cola de reproducción", "File de lecture");
    }

    public static String playbackPosition(String tag) {
        return tr(tag, "Playback position", "Posición de reproducción", "Position de lecture");
    }

    public static String playbackSpeed(String tag) {
        return tr(tag, "Playback speed", "Velocidad de reproducción", "Vitesse de lecture");
    }

    /**
     * Two related entries: sleepLabel gives the short label and sleepTimer the longer one for the
     * same feature.
     */
    public static String sleepLabel(String tag) {
        return tr(tag, "Sleep", "Temporizador", "Veille");
    }

    public static String sleepTimer(String tag) {
        return tr(tag, "Sleep timer", "Temporizador de apagado", "Minuterie de veille");
    }

    public static String equaliserLabel(String tag) {
        return tr(tag, "Equaliser", "Ecualizador", "Égaliseur");
    }

    public static String shareLabel(String tag) {
        return tr(tag, "Share", "Compartir", "Partager");
    }

    public static String favouriteLabel(String tag) {
        return tr(tag, "Favourite", "Favorito", "Favori");
    }

    /**
     * addFavourite and removeFavourite are the paired wordings for the two favourite states;
     * favouriteLabel is the neutral form.
     */
    public static String addFavourite(String tag) {
        return tr(tag, "Add favourite", "Añadir a favoritos", "Ajouter aux favoris");
    }

    public static String removeFavourite(String tag) {
        return tr(tag, "Remove favourite", "Quitar de favoritos", "Retirer des favoris");
    }
}
