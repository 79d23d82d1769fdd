/*
 * Schlaukopf – was Handy und Fernseher teilen: Abfragen und Senden, lange Abfragen,
 * Farben der Spieler (0–11) und Teams (100+), Avatare, Punktelisten und Countdowns.
 */
(function () {
  'use strict';

  const SK = window.SK = {};

  /** Die zwölf Spielerfarben, gut lesbar auf dem dunklen Grund. */
  SK.COLORS = ['#ff5a5f', '#ff9f1c', '#ffd23f', '#a7e05a', '#3ddc97', '#2ec4b6',
    '#4cc9f0', '#4f7cff', '#9b5de5', '#f15bb5', '#c08552', '#e0e0e0'];
  /** Teamfarben: Team 1 hat die Farbe 101, Team 2 die 102 … */
  SK.TEAM_COLORS = ['#ff6b6b', '#4dabf7', '#ffd43b', '#69db7c'];
  SK.TEAM_NAMES = ['Rot', 'Blau', 'Gelb', 'Grün'];

  /** Die Farbe zu einer Farbnummer. */
  SK.color = function (c) {
    c = Number(c) || 0;
    if (c >= 100) return SK.TEAM_COLORS[(c - 101 + 400) % SK.TEAM_COLORS.length];
    return SK.COLORS[((c % SK.COLORS.length) + SK.COLORS.length) % SK.COLORS.length];
  };

  /** Text sicher ins HTML. */
  SK.esc = function (s) {
    return String(s === undefined || s === null ? '' : s).replace(/[&<>"']/g, function (ch) {
      return {'&': '&amp;', '<': '&lt;', '>': '&gt;', '"': '&quot;', "'": '&#39;'}[ch];
    });
  };

  /** Die Kategorien des Wissensroulettes, in der Reihenfolge von Category.ALL. */
  SK.CATEGORIES = [
    {id: 'geo', name: 'Geografie', icon: '🌍', color: '#4cc9f0'},
    {id: 'ges', name: 'Geschichte', icon: '🏛️', color: '#c08552'},
    {id: 'kul', name: 'Kunst & Literatur', icon: '🎨', color: '#9b5de5'},
    {id: 'wis', name: 'Wissenschaft & Natur', icon: '🔬', color: '#3ddc97'},
    {id: 'spo', name: 'Sport & Freizeit', icon: '⚽', color: '#ff9f1c'},
    {id: 'unt', name: 'Unterhaltung', icon: '🎬', color: '#f15bb5'}
  ];
  /** Eine Kategorie nach ihrer id; eine unbekannte heißt wie ihre id. */
  SK.category = function (id) {
    return SK.CATEGORIES.find(function (c) { return c.id === id; })
      || {id: id, name: id || '?', icon: '❓', color: '#888'};
  };

  /**
   * Die Kategorien der Ereignisse (Zeitsprung), die Namen der Karten (Punktlandung) und die der
   * Finalarten des Party-Abends.
   */
  SK.FINALES = {leiter: 'Leiter', jagd: 'Jagd', duell: 'Duell'};
  SK.EVENT_CATEGORIES = {politik: 'Politik', wissenschaft: 'Wissenschaft', kultur: 'Kultur', sport: 'Sport', technik: 'Technik'};
  SK.MAPS = {welt: 'Welt', europa: 'Europa', deutschland: 'Deutschland'};

  /** Die Avatare zur Auswahl. */
  SK.AVATARS = ['🦊', '🐼', '🐸', '🦁', '🐯', '🐨', '🐙', '🦄', '🐝', '🐢', '🦉', '🐧',
    '🐳', '🦖', '🍕', '🚀', '⚽', '🎸', '🌵', '🍩', '👾', '🤖', '👑', '🌈'];

  /** Rundes Abzeichen in der Farbe mit Avatar, sonst dem ersten Buchstaben. */
  SK.avatar = function (p, extra) {
    p = p || {};
    const text = p.avatar || (p.name ? p.name.charAt(0).toUpperCase() : '?');
    return '<span class="av' + (extra ? ' ' + extra : '') + '" style="--c:' + SK.color(p.color) + '">'
      + SK.esc(text) + '</span>';
  };

  /** Avatar und Name als kleines Schild; offline blass. */
  SK.chip = function (p, extra) {
    p = p || {};
    const off = p.online === false ? ' off' : '';
    return '<span class="chip' + off + (extra ? ' ' + extra : '') + '" style="--c:' + SK.color(p.color) + '">'
      + SK.avatar(p) + '<span class="nm">' + SK.esc(p.name || '?') + '</span></span>';
  };

  /** Einzahl oder Mehrzahl. */
  SK.count = function (n, one, many) {
    return n + ' ' + (n === 1 || n === -1 ? one : many);
  };

  /**
   * Punkteliste: nach Punkten (Feld `field`, sonst "points") absteigend, gleiche Punkte teilen
   * sich den Platz; wo das Spiel selbst einen Platz (place) nennt, gilt der.
   * `mark` hebt eine Einheit hervor (etwa die eigene oder die am Zug).
   */
  SK.scores = function (list, opts) {
    opts = opts || {};
    const field = opts.field || 'points';
    const placeOf = function (s) {
      if (typeof s.place === 'number') return s.place;
      let place = 1;
      (list || []).forEach(function (o) { if ((o[field] || 0) > (s[field] || 0)) place++; });
      return place;
    };
    const rows = (list || []).slice().sort(function (a, b) { return placeOf(a) - placeOf(b); });
    let html = '<ol class="scores">';
    rows.forEach(function (s) {
      const place = placeOf(s);
      const marked = opts.mark && (opts.mark === s.id || (Array.isArray(opts.mark) && opts.mark.indexOf(s.id) >= 0));
      const names = s.names && s.names !== s.name ? '<small>' + SK.esc(s.names) + '</small>' : '';
      html += '<li class="' + (marked ? 'mark' : '') + (s.out ? ' out' : '') + '">'
        + '<span class="pl">' + place + '.</span>' + SK.chip(s) + names
        + '<b class="pt">' + SK.esc(s[field] || 0) + (opts.unit ? ' ' + SK.esc(opts.unit) : '') + '</b>'
        + (opts.extra ? opts.extra(s) : '') + '</li>';
    });
    return html + '</ol>';
  };

  /** Wer in einer Punkteliste (id) zu finden ist; für Namen in Texten. */
  SK.find = function (list, id) {
    for (let i = 0; list && i < list.length; i++) if (list[i].id === id) return list[i];
    return null;
  };

  // ----- Countdowns -------------------------------------------------------------------

  /**
   * Ein Countdown aus `left` (Millisekunden). Pausiert steht er still. Mit `total` wird daraus
   * ein Balken, sonst eine Zahl in Sekunden.
   */
  SK.countdown = function (left, paused, total) {
    left = Math.max(0, Number(left) || 0);
    if (total) {
      const pct = Math.max(0, Math.min(100, 100 * left / total));
      return '<div class="bar' + (paused ? ' paused' : '') + '"><i '
        + (paused ? '' : 'data-until="' + (Date.now() + left) + '" data-total="' + total + '" ')
        + 'style="width:' + pct + '%"></i></div>';
    }
    const secs = Math.ceil(left / 1000);
    if (paused) return '<span class="clock paused">⏸ ' + secs + '</span>';
    return '<span class="clock" data-until="' + (Date.now() + left) + '">' + secs + '</span>';
  };

  function tick() {
    const now = Date.now();
    const els = document.querySelectorAll('[data-until]');
    for (let i = 0; i < els.length; i++) {
      const el = els[i];
      const left = Math.max(0, Number(el.getAttribute('data-until')) - now);
      const total = Number(el.getAttribute('data-total'));
      if (total) el.style.width = Math.max(0, Math.min(100, 100 * left / total)) + '%';
      else el.textContent = Math.ceil(left / 1000);
      el.classList.toggle('urgent', left > 0 && left <= 5000);
    }
  }
  setInterval(tick, 200);

  // ----- Netz -------------------------------------------------------------------------

  SK.sleep = function (ms) {
    return new Promise(function (resolve) { setTimeout(resolve, ms); });
  };

  /** GET als JSON. */
  SK.get = function (url) {
    return fetch(url, {cache: 'no-store'}).then(function (r) { return r.json(); });
  };

  /** POST mit JSON-Körper; die Antwort ist der neue Stand mit ok und gegebenenfalls why. */
  SK.post = function (url, body) {
    return fetch(url, {method: 'POST', cache: 'no-store', body: JSON.stringify(body || {})})
      .then(function (r) { return r.json(); });
  };

  /**
   * Lange Abfrage: holt den Stand mit der zuletzt bekannten Version `v` und ruft `onState`
   * mit jedem Stand, der nicht älter ist (auch gleich alten: wer offline geht, hebt die Version
   * nicht). `makeUrl(v)` baut die Adresse. Nach einem Fehler wird kurz gewartet.
   * Gibt eine Funktion zurück, die den bekannten Stand setzt (etwa nach einem POST).
   */
  SK.poll = function (makeUrl, onState, v) {
    let known = v || 0;
    (async function loop() {
      for (;;) {
        try {
          const state = await SK.get(makeUrl(known));
          if (state && state.v !== undefined) {
            if (state.v >= known) {
              known = state.v;
              onState(state);
            }
          } else {
            await SK.sleep(2000);
          }
        } catch (e) {
          await SK.sleep(1500);
        }
      }
    })();
    return function (state) {
      if (state && state.v !== undefined && state.v >= known) {
        known = state.v;
        onState(state);
      }
    };
  };

  /** Kurze Meldung unten am Bildschirm, etwa das `why` einer Absage. */
  SK.toast = function (text) {
    if (!text) return;
    let el = document.getElementById('toast');
    if (!el) {
      el = document.createElement('div');
      el.id = 'toast';
      document.body.appendChild(el);
    }
    el.textContent = text;
    el.className = 'show';
    clearTimeout(SK.toast.timer);
    SK.toast.timer = setTimeout(function () { el.className = ''; }, 4000);
  };
})();
