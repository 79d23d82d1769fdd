/*
 * Schlaukopf – der Fernseher: Lobby, Einrichten, Menü und die Bildschirme der Spiele.
 * Bedient wird mit der Fernbedienung: die Pfeiltasten bewegen den Fokus zum nächsten Knopf in
 * dieser Richtung, OK drückt ihn, Zurück und Menü ruft MainActivity als tvKey(name) auf.
 *
 * Zum Erweitern:
 * - TV.screens[name] = {render(st), enter(), back()}: die Bildschirme home (Lobby oder Spiel),
 *   setup und overview. enter() läuft beim Öffnen, back() darf selbst zurückgehen (true).
 * - TV.modes[id] = {render(g, st), controls(g, st), status(g)}: ein Spielmodus. render gibt das
 *   HTML zu seinem Spielstand g, controls die Knöpfe des Quizmasters (Angaben für TV.btn),
 *   status die Zeile neben dem Namen. Das gilt für ein laufendes Spiel wie für die Runde eines
 *   Party-Abends (game.sub, sein Modus in sub.mode).
 */
(function () {
  'use strict';

  const TV = window.TV = {};
  const app = document.getElementById('app');
  /** Der Schlüssel des Fernsehers aus dem Fragment der Adresse (#k=…). */
  const KEY = decodeURIComponent((location.hash.match(/[#&]k=([^&]*)/) || [])[1] || '');

  /** Der letzte Stand von /api/state. */
  TV.state = null;
  /** Der Bildschirm: home (Lobby oder Spiel), setup oder overview; das Menü liegt darüber. */
  TV.view = 'home';
  TV.menu = false;
  /** Der Knopf (data-key), der nach dem ersten Druck auf die Bestätigung wartet. */
  TV.armed = null;
  TV.screens = {};
  TV.modes = {};
  /** Was Knöpfe mit data-do tun; sie bekommen ihr arg. */
  TV.on = {};

  // ----- Knöpfe und Aktionen ----------------------------------------------------------------

  /**
   * Ein Knopf. o.label ist HTML. o.act schickt die Aktion an /api/host (o.arg als Daten),
   * o.do ruft TV.on[o.do](o.arg). o.key hält den Fokus über neue Stände hinweg (sonst act oder
   * do mit arg); o.first bekommt den Fokus, wenn der bisherige Knopf fehlt; o.confirm will
   * einen zweiten Druck und zeigt bis dahin diesen Text; o.off sperrt den Knopf.
   */
  TV.btn = function (o) {
    const key = o.key || o.act || o.do + ':' + (o.arg === undefined ? '' : JSON.stringify(o.arg));
    const armed = o.confirm && TV.armed === key;
    let attrs = ` data-key="${SK.esc(key)}"`;
    if (o.act) attrs += ` data-act="${SK.esc(o.act)}"`;
    if (o.do) attrs += ` data-do="${SK.esc(o.do)}"`;
    if (o.arg !== undefined) attrs += ` data-arg="${SK.esc(JSON.stringify(o.arg))}"`;
    if (o.confirm) attrs += ' data-confirm';
    if (o.first) attrs += ' data-first';
    if (o.off) attrs += ' disabled';
    return `<button class="${o.cls || ''}${armed ? ' armed' : ''}"${attrs}>${armed ? SK.esc(o.confirm) : o.label}</button>`;
  };

  let setState = function () {};

  /** Eine Aktion des Quizmasters; die Antwort ist der neue Stand, ein why wird gezeigt. */
  TV.host = async function (action, data) {
    let res;
    try {
      res = await SK.post('/api/host', Object.assign({k: KEY, action: action}, data || {}));
    } catch (e) {
      SK.toast('Keine Verbindung zur App');
      return null;
    }
    if (res.why) SK.toast(res.why);
    setState(res);
    return res;
  };

  function press(el) {
    if (!el || el.disabled) return;
    const key = el.getAttribute('data-key');
    if (el.hasAttribute('data-confirm') && TV.armed !== key) {
      TV.armed = key;
      clearTimeout(press.timer);
      press.timer = setTimeout(() => { TV.armed = null; render(); }, 4000);
      render();
      return;
    }
    TV.armed = null;
    const raw = el.getAttribute('data-arg');
    const arg = raw === null ? undefined : JSON.parse(raw);
    const act = el.getAttribute('data-act');
    const what = el.getAttribute('data-do');
    if (act) TV.host(act, arg);
    else if (what && TV.on[what]) TV.on[what](arg);
  }

  // ----- Fokus und Fernbedienung ------------------------------------------------------------

  /** Die Knöpfe auf dem Bildschirm; ist das Menü offen, nur seine. */
  function focusables() {
    const scope = app.querySelector('.overlay') || app;
    return Array.prototype.filter.call(scope.querySelectorAll('[data-key]'),
      el => !el.disabled && el.getClientRects().length > 0);
  }

  function focusOn(el) {
    if (!el) return;
    el.focus({preventScroll: true});
    el.scrollIntoView({block: 'nearest', inline: 'nearest'});
  }

  /**
   * Zum nächsten Knopf in der Richtung, ähnlich Androids FocusFinder: nur Knöpfe, die ganz in
   * der Richtung liegen; wer sich quer mit dem jetzigen überlappt, geht vor (dann zählt der
   * Abstand in der Richtung mehr als der seitliche), sonst der mit dem kürzesten Abstand.
   */
  function move(dir) {
    const els = focusables();
    const cur = document.activeElement;
    if (els.indexOf(cur) < 0) {
      focusOn(els.find(el => el.hasAttribute('data-first')) || els[0]);
      return;
    }
    const a = cur.getBoundingClientRect();
    const across = dir === 'left' || dir === 'right';
    // Ränder in Blickrichtung: von, bis (vorn) und quer dazu, gespiegelt für links und oben
    const edges = r => {
      const s = dir === 'right' || dir === 'down' ? 1 : -1;
      return across ? {from: s > 0 ? r.left : -r.right, to: s > 0 ? r.right : -r.left, lo: r.top, hi: r.bottom}
        : {from: s > 0 ? r.top : -r.bottom, to: s > 0 ? r.bottom : -r.top, lo: r.left, hi: r.right};
    };
    const src = edges(a);
    let best = null;
    let bestScore = Infinity;
    els.forEach(el => {
      if (el === cur) return;
      const dst = edges(el.getBoundingClientRect());
      if (!((src.from < dst.from || src.to <= dst.from) && src.to < dst.to)) return;
      const major = Math.max(0, dst.from - src.to);
      const side = Math.max(0, dst.lo - src.hi, src.lo - dst.hi);
      const off = Math.abs((dst.lo + dst.hi) - (src.lo + src.hi)) / 2;
      const score = side ? 1e7 + major * major + side * side : 13 * major * major + off * off;
      if (score < bestScore) {
        bestScore = score;
        best = el;
      }
    });
    if (best) focusOn(best);
  }

  document.addEventListener('keydown', e => {
    const dir = {ArrowUp: 'up', ArrowDown: 'down', ArrowLeft: 'left', ArrowRight: 'right'}[e.key];
    if (dir) {
      e.preventDefault();
      move(dir);
    } else if (e.key === 'Enter') {
      e.preventDefault();
      if (e.repeat) return;
      if (focusables().indexOf(document.activeElement) >= 0) press(document.activeElement);
      else move('down');
    } else if (e.key === 'Escape' || e.key === 'Backspace') {
      e.preventDefault();
      window.tvKey('back');
    } else if (e.key === 'ContextMenu') {
      e.preventDefault();
      window.tvKey('menu');
    }
  });

  app.addEventListener('click', e => {
    const el = e.target.closest('[data-key]');
    if (!el) return;
    el.focus({preventScroll: true});
    press(el);
  });

  /** Zurück und Menü der Fernbedienung (MainActivity). Zurück verlässt nur den Bildschirm. */
  window.tvKey = function (name) {
    TV.armed = null;
    if (name === 'menu') {
      TV.menu = !TV.menu;
      render();
    } else if (name === 'back') {
      if (TV.menu) {
        TV.menu = false;
        render();
        return;
      }
      const screen = TV.screens[TV.view];
      if (screen.back && screen.back()) return;
      if (TV.view !== 'home') TV.go('home');
    }
  };

  TV.go = function (view) {
    TV.view = view;
    TV.menu = false;
    TV.armed = null;
    if (TV.screens[view].enter) TV.screens[view].enter();
    render();
  };
  TV.on.go = view => TV.go(view);
  TV.on.menu = () => window.tvKey('menu');
  /** Beenden aus dem Menü: zurück zur Lobby. */
  TV.on.stop = () => {
    TV.go('home');
    TV.host('stop');
  };

  // ----- Zeichnen ---------------------------------------------------------------------------

  /** Bildschirm und Menü beim letzten Zeichnen; nur darin bleibt der Fokus beim alten Knopf. */
  let drawn = '';

  function render() {
    const st = TV.state;
    if (!st) return;
    const where = TV.view + (TV.menu ? '+menu' : '');
    const el = document.activeElement;
    const key = where === drawn && el && app.contains(el) ? el.getAttribute('data-key') : null;
    drawn = where;
    if (!st.modes) {
      app.innerHTML = '<div class="screen"><h1>Schlaukopf</h1><p class="dim">Diese Seite gehört zum Fernseher. '
        + 'Bitte öffne sie über die App.</p></div>';
      return;
    }
    app.innerHTML = TV.screens[TV.view].render(st) + (TV.menu ? menu(st) : '');
    const els = focusables();
    focusOn(els.find(e => e.getAttribute('data-key') === key)
      || els.find(e => e.hasAttribute('data-first')) || els[0]);
    pixels();
    maps();
  }
  TV.render = render;

  /** Die Zeile, die der Quizmaster allen sagt (etwa „X wurde entfernt“). */
  TV.message = st => st.message ? `<p class="message">${SK.esc(st.message)}</p>` : '';

  function menu(st) {
    return '<div class="overlay"><div class="menu panel"><h2>Menü</h2>'
      + TV.btn({do: 'go', arg: 'overview', label: 'Übersicht', first: true})
      + TV.btn({do: 'go', arg: 'setup', label: 'Spiel einrichten'})
      + (st.game ? TV.btn({do: 'stop', label: 'Spiel beenden', cls: 'bad', confirm: 'Wirklich beenden?'}) : '')
      + TV.btn({do: 'menu', label: 'Schließen', cls: 'ghost'})
      + '</div></div>';
  }

  // ----- Lobby ------------------------------------------------------------------------------

  function lobby(st) {
    const players = st.players || [];
    const join = st.joinUrl
      ? `<div class="qr"><img src="/qr.svg?d=${encodeURIComponent(st.joinUrl)}" alt=""></div>
         <p class="url">${SK.esc(st.joinUrl)}</p><p class="dim">Scanne den Code mit dem Handy oder tippe die Adresse ein.</p>`
      : '<div class="qr none"><p>Keine Adresse im Netzwerk gefunden.</p><p class="dim">Ist der Fernseher mit dem WLAN verbunden?</p></div>';
    const tiles = players.map(p => TV.btn({
      key: 'remove:' + p.id, act: 'remove', arg: {player: p.id}, cls: 'ghost player',
      confirm: p.name + ' entfernen?',
      label: SK.chip(p) + `<small>${p.online ? 'online' : 'offline'}</small>`
    })).join('');
    return `<div class="screen lobby">
      <section class="join">${join}</section>
      <section class="room">
        <header class="top"><h1>Schlaukopf</h1>${TV.btn({do: 'menu', label: 'Menü', cls: 'ghost'})}</header>
        ${TV.message(st)}
        <h2>${players.length ? SK.count(players.length, 'Spieler', 'Spieler') : 'Noch niemand da'}</h2>
        <div class="players scroll">${tiles || '<p class="dim">Wer mitspielen will, scannt den Code.</p>'}</div>
        <footer class="controls">
          ${TV.btn({do: 'go', arg: 'setup', label: 'Spiel einrichten', first: true})}
          ${players.length ? TV.btn({act: 'removeAll', label: 'Alle entfernen', cls: 'ghost', confirm: 'Wirklich alle entfernen?'}) : ''}
        </footer>
      </section>
    </div>`;
  }

  TV.screens.home = {render: st => st.game ? gameScreen(st) : lobby(st)};

  // ----- Einrichten -------------------------------------------------------------------------

  /**
   * Die Einstellungen je Modus, wie Modes.create sie liest. steps: Werte für − und +,
   * zero: Text für 0; options: [Wert, Text]; multi: mehrere Modi des Party-Abends.
   */
  const SETTINGS = {
    'reihum': [
      {id: 'target', label: 'Siegpunkte', def: 10, steps: [0, 3, 5, 8, 10, 12, 15, 20, 30], zero: 'ohne'},
      {id: 'timer', label: 'Antwortzeit', def: false, options: [[false, 'Ohne Uhr'], [true, '60 Sekunden']]},
      {id: 'turns', label: 'Fragen je Spieler', def: 0, steps: [0, 1, 2, 3, 4, 5, 6, 8, 10], zero: 'offen'}
    ],
    'wer-ist-das': [
      {id: 'target', label: 'Siegpunkte', def: 10, steps: [0, 3, 5, 8, 10, 12, 15, 20, 30], zero: 'ohne'},
      {id: 'reveal', label: 'Foto', def: 'pixel', options: [['pixel', 'Verpixelt'], ['direct', 'Nach Countdown']]},
      {id: 'persons', label: 'Fotos', def: 0, steps: [0, 5, 8, 10, 15, 20, 30, 50], zero: 'offen'}
    ],
    'wer-weiss-mehr': [
      {id: 'topics', label: 'Themen', def: 1, steps: [1, 2, 3, 4, 5]}
    ],
    'wo-war-das': [
      {id: 'rounds', label: 'Runden', def: 10, steps: [5, 10, 15, 20]},
      {id: 'map', label: 'Karte', def: 'mix',
        options: [['mix', 'Gemischt'], ['welt', 'Welt'], ['europa', 'Europa'], ['deutschland', 'Deutschland']]}
    ],
    'inkognito': [
      {id: 'rounds', label: 'Rätsel', def: 8, steps: [0, 3, 5, 8, 10, 12, 15, 20], zero: 'offen'}
    ],
    'zeitsprung': [],
    'party': [
      {id: 'length', label: 'Länge', def: 'mittel',
        options: [['kurz', 'Kurz · 45 Min.'], ['mittel', 'Mittel · 60 Min.'], ['lang', 'Lang · 90 Min.']]},
      {id: 'finale', label: 'Finale', def: 'leiter', options: [['leiter', 'Leiter'], ['jagd', 'Jagd'], ['duell', 'Duell']]},
      {id: 'modes', label: 'Runden aus', multi: true}
    ]
  };

  /** Was auf dem Einrichten-Bildschirm gewählt ist; bleibt bis zum Neuladen. */
  const setup = {mode: null, values: {}, teams: 0, placed: {}};

  function settingValue(s) {
    const mine = setup.values[setup.mode] || {};
    if (mine[s.id] !== undefined) return mine[s.id];
    if (s.multi) return TV.state.modes.filter(m => m.party && m.available).map(m => m.id);
    return s.def;
  }

  function setValue(id, value) {
    (setup.values[setup.mode] = setup.values[setup.mode] || {})[id] = value;
    render();
  }

  function settingRow(s) {
    const value = settingValue(s);
    let ctl;
    if (s.steps) {
      ctl = TV.btn({do: 'step', arg: [s.id, -1], label: '−', cls: 'ghost step'})
        + `<b class="val">${value === 0 && s.zero ? s.zero : value}</b>`
        + TV.btn({do: 'step', arg: [s.id, 1], label: '+', cls: 'ghost step'});
    } else if (s.multi) {
      ctl = TV.state.modes.filter(m => m.party && m.available).map(m => TV.btn({
        do: 'toggle', arg: [s.id, m.id], cls: value.indexOf(m.id) >= 0 ? 'on' : 'ghost',
        label: SK.esc(m.name)
      })).join('');
    } else {
      ctl = s.options.map(o => TV.btn({do: 'set', arg: [s.id, o[0]], label: SK.esc(o[1]), cls: o[0] === value ? 'on' : 'ghost'})).join('');
    }
    return `<div class="row"><span class="lbl">${SK.esc(s.label)}</span><div class="ctl">${ctl}</div></div>`;
  }

  TV.on.mode = id => {
    setup.mode = id;
    render();
  };
  TV.on.step = arg => {
    const s = SETTINGS[setup.mode].find(x => x.id === arg[0]);
    const i = s.steps.indexOf(settingValue(s)) + arg[1];
    if (i >= 0 && i < s.steps.length) setValue(s.id, s.steps[i]);
  };
  TV.on.set = arg => setValue(arg[0], arg[1]);
  TV.on.toggle = arg => {
    const list = settingValue(SETTINGS[setup.mode].find(x => x.id === arg[0])).slice();
    const i = list.indexOf(arg[1]);
    if (i >= 0) list.splice(i, 1);
    else list.push(arg[1]);
    setValue(arg[0], list);
  };
  TV.on.teams = n => {
    setup.teams = n;
    render();
  };
  /** Ein Spieler wandert reihum durch die Teams, danach wieder zu „automatisch“. */
  TV.on.place = id => {
    const t = setup.placed[id];
    if (t === undefined) setup.placed[id] = 0;
    else if (t + 1 < setup.teams) setup.placed[id] = t + 1;
    else delete setup.placed[id];
    render();
  };

  /** Die Teams für die Einstellungen: je Team die Spieler, die der Quizmaster hineingesetzt hat. */
  function placedTeams(players) {
    const teams = [];
    for (let i = 0; i < setup.teams; i++) {
      teams.push(players.filter(p => setup.placed[p.id] === i).map(p => p.id));
    }
    return teams;
  }

  /**
   * Ergänzt die Teams, wie Teams.build es tut: erst wenn zwei Teams Spieler haben, kommt jeder
   * übrige Spieler ins gerade kleinste, sonst bleibt er draußen.
   */
  function fillTeams(teams, players) {
    const list = teams.filter(t => t.length);
    if (list.length < 2) return;
    players.forEach(p => {
      if (list.some(t => t.indexOf(p.id) >= 0)) return;
      let best = list[0];
      list.forEach(t => { if (t.length < best.length) best = t; });
      best.push(p.id);
    });
  }

  function teamRows(st) {
    const players = st.players || [];
    let html = `<div class="row"><span class="lbl">Teams</span><div class="ctl">${
      [[0, 'Jeder für sich'], [2, '2 Teams'], [3, '3 Teams'], [4, '4 Teams']].map(o => TV.btn({
        do: 'teams', arg: o[0], label: o[1], cls: setup.teams === o[0] ? 'on' : 'ghost'
      })).join('')}</div></div>`;
    if (!setup.teams) return html;
    const teams = placedTeams(players);
    fillTeams(teams, players);
    html += '<div class="teams">' + players.map(p => {
      const n = teams.findIndex(t => t.indexOf(p.id) >= 0) + 1;
      const auto = !(setup.placed[p.id] < setup.teams);
      const tag = n ? `<span class="tm${auto ? ' auto' : ''}" style="--c:${SK.color(100 + n)}">Team ${n}${auto ? ' · automatisch' : ''}</span>`
        : '<span class="tm auto">nicht eingeteilt</span>';
      return TV.btn({do: 'place', arg: p.id, key: 'place:' + p.id, cls: 'ghost player', label: SK.chip(p) + tag});
    }).join('') + '</div><p class="dim small">OK setzt einen Spieler ins nächste Team. Sobald zwei Teams '
      + 'Spieler haben, kommen die übrigen ins jeweils kleinste.</p>';
    return html;
  }

  /** Die Einstellungen für POST start, wie Modes.create sie liest. */
  function chosenSettings(st) {
    const out = {};
    (SETTINGS[setup.mode] || []).forEach(s => { out[s.id] = settingValue(s); });
    if (setup.teams) out.teams = placedTeams(st.players || []);
    return out;
  }

  TV.on.start = async () => {
    const res = await TV.host('start', {mode: setup.mode, settings: chosenSettings(TV.state)});
    if (res && res.ok) TV.go('home');
  };

  TV.screens.setup = {
    enter() {
      if (TV.state.game) setup.mode = TV.state.game.mode;
      if (!setup.mode) setup.mode = TV.state.modes[0].id;
    },
    render(st) {
      const info = st.modes.find(m => m.id === setup.mode) || st.modes[0];
      const modes = st.modes.map(m => TV.btn({
        do: 'mode', arg: m.id, key: 'mode:' + m.id, off: !m.available, first: m.id === setup.mode,
        cls: 'mode' + (m.id === setup.mode ? ' on' : ' ghost'), label: SK.esc(m.name)
      })).join('');
      return `<div class="screen setup">
        <header class="top"><h1>Spiel einrichten</h1>${TV.message(st)}</header>
        <div class="split">
          <nav class="modes">${modes}</nav>
          <section class="settings scroll">
            <h2>${SK.esc(info.name)}</h2><p class="dim">${SK.esc(info.description)}</p>
            ${(SETTINGS[info.id] || []).map(settingRow).join('')}
            ${teamRows(st)}
          </section>
        </div>
        <footer class="controls">
          ${TV.btn({do: 'start', label: st.game ? 'Neu starten' : 'Los geht’s', cls: 'good'})}
          ${st.game ? TV.btn({act: 'stop', label: 'Spiel beenden', cls: 'bad', confirm: 'Wirklich beenden?'}) : ''}
          ${TV.btn({do: 'go', arg: 'home', label: 'Zurück', cls: 'ghost'})}
        </footer>
      </div>`;
    }
  };

  // ----- Übersicht (aus dem Menü) -----------------------------------------------------------

  /**
   * Die Übersicht: Inhalte, App, Statistik, Spieler, Chronik, Gemeldetes aus GET /api/info?k=.
   * Sie holt die Daten neu, sobald ein neuer Stand kommt; jede Aktion und jeder Schritt einer
   * laufenden Prüfung ändert den Stand. pack, app und der Stand der Fragen kommen mit jedem Stand.
   */
  const overview = {tab: 'decks', info: null, v: null, loading: false, again: false};

  const TABS = [['decks', 'Inhalte'], ['app', 'App'], ['stats', 'Statistik'], ['players', 'Spieler'],
    ['games', 'Chronik'], ['reported', 'Gemeldet & gespielt']];

  async function loadInfo() {
    if (overview.loading) {
      overview.again = true;
      return;
    }
    overview.loading = true;
    try {
      const info = await SK.get('/api/info?k=' + encodeURIComponent(KEY));
      if (info.bank) overview.info = info;
      else SK.toast(info.why);
    } catch (e) {
      SK.toast('Keine Verbindung zur App');
    }
    overview.loading = false;
    if (TV.view === 'overview') render();
    if (overview.again) {
      overview.again = false;
      loadInfo();
    }
  }

  TV.on.overviewTab = tab => {
    overview.tab = tab;
    render();
  };
  /** Update suchen, installieren, beenden: über TvBridge, nur in der App. */
  TV.on.bridge = name => {
    if (window.Android) window.Android[name]();
  };

  const modeName = (st, id) => (SK.find(st.modes, id) || {name: id}).name;
  const stock = d => `noch ${d.remaining} von ${d.total}` + (d.version ? ` · Version ${d.version}` : '');
  const statusLine = (text, busy) => text ? `<span class="ov-ln ov-status${busy ? ' busy' : ''}">${busy ? '⏳ ' : ''}${SK.esc(text)}</span>` : '';
  const percentBar = pct => `<span class="ov-ln bar"><i style="width:${Math.max(0, Math.min(100, pct))}%"></i></span>`;
  const plainTag = text => `<span class="tag">${SK.esc(text)}</span>`;
  const emptyLine = text => `<p class="dim">${SK.esc(text)}</p>`;

  function dateTime(t) {
    const d = new Date(t);
    const two = n => (n < 10 ? '0' : '') + n;
    return `${d.getDate()}.${d.getMonth() + 1}.${d.getFullYear()} ${two(d.getHours())}:${two(d.getMinutes())}`;
  }

  /** Der Knopf nach dem fokussierten (sonst der davor): fällt dieser weg, bekommt jener den Fokus. */
  function neighbour() {
    const body = app.querySelector('.ov-body');
    const el = document.activeElement;
    if (!body || !body.contains(el)) return null;
    const els = Array.prototype.slice.call(body.querySelectorAll('[data-key]'));
    const other = els[els.indexOf(el) + 1] || els[els.indexOf(el) - 1];
    return other ? other.getAttribute('data-key') : null;
  }

  function decksTab(i, st) {
    const b = i.bank;
    const p = i.people;
    const pack = st.pack || {};
    const busy = st.questionBusy || st.pictureBusy || i.topicBusy || i.placeBusy || i.riddleBusy || i.eventBusy || i.finaleBusy;
    const cats = b.categories.map(c => {
      const cat = SK.category(c.id);
      return `<span class="cat" style="--c:${cat.color}">${cat.icon} ${c.remaining}/${c.total}</span>`;
    }).join(' ');
    const deck = (id, title, body) => TV.btn({key: 'deck:' + id, cls: 'ov-item ov-deck' + (id === 'fragen' ? ' ov-wide' : ''),
      label: `<b>${title}</b>${body}`});
    return `<div class="ov-acts">
        ${TV.btn({act: 'checkQuestions', label: busy ? '⏳ Wird aktualisiert …' : 'Alles aktualisieren'})}
        ${TV.btn({act: 'loadPeople', label: pack.busy ? '⏳ Bildpaket lädt …' : 'Bildpaket laden', cls: 'ghost'})}
      </div>
      <div class="ov-grid">
      ${deck('fragen', 'Fragen <small>· Wissensroulette</small>', `<span class="ov-ln">${stock(b)} · Bilder: ${b.picturesTotal - b.picturesMissing} von ${b.picturesTotal}</span>`
        + `<span class="ov-ln ov-cats">${cats}</span>`
        + statusLine(st.questionStatus, st.questionBusy) + statusLine(st.pictureStatus, st.pictureBusy))}
      ${deck('personen', 'Personen <small>· Schnappschuss</small>',
        `<span class="ov-ln">${p.installed ? stock(p) : 'Kein Bildpaket installiert'}</span>`
        + (pack.latest > p.version ? `<span class="ov-ln good">Neues Bildpaket: Version ${pack.latest}</span>` : '')
        + statusLine(pack.status, pack.busy) + (pack.busy ? percentBar(pack.percent) : ''))}
      ${deck('themen', 'Themen <small>· Listenkönig</small>', `<span class="ov-ln">${stock(i.topics)}</span>` + statusLine(i.topicStatus, i.topicBusy))}
      ${deck('orte', 'Orte <small>· Punktlandung</small>', `<span class="ov-ln">${stock(i.places)}</span><span class="ov-ln">`
        + Object.keys(SK.MAPS).map(m => `${SK.MAPS[m]} ${i.places[m]}`).join(' · ') + '</span>' + statusLine(i.placeStatus, i.placeBusy))}
      ${deck('raetsel', 'Rätsel <small>· Inkognito</small>', `<span class="ov-ln">${stock(i.riddles)}</span>` + statusLine(i.riddleStatus, i.riddleBusy))}
      ${deck('ereignisse', 'Ereignisse <small>· Zeitsprung</small>', `<span class="ov-ln">${stock(i.events)}</span>` + statusLine(i.eventStatus, i.eventBusy))}
      ${deck('finale', 'Finalfragen <small>· Party-Abend</small>', '<span class="ov-ln">' + Object.keys(SK.FINALES).filter(f => i.finale[f]).map(f =>
        `${SK.FINALES[f]} ${i.finale[f].remaining}/${i.finale[f].total}`).join(' · ') + '</span>' + statusLine(i.finaleStatus, i.finaleBusy))}
      </div>`;
  }

  function appTab(st) {
    const a = st.app || {};
    const bridge = window.Android
      ? `<div class="ov-acts">
          ${TV.btn({do: 'bridge', arg: 'checkUpdate', label: 'Nach Updates suchen'})}
          ${a.updateAvailable ? TV.btn({do: 'bridge', arg: 'installUpdate', label: 'Update installieren', cls: 'good'}) : ''}
          ${TV.btn({do: 'bridge', arg: 'quit', label: 'App beenden', cls: 'bad', confirm: 'Wirklich beenden?'})}
        </div>`
      : emptyLine('Updates und Beenden gibt es nur in der App auf dem Fernseher.');
    return `<h2>Schlaukopf ${SK.esc(a.version)}</h2>
      ${a.updateAvailable ? `<p class="good">Update auf Version ${SK.esc(a.latestLabel)} verfügbar</p>` : ''}
      ${statusLine(a.message, a.busy)}${a.busy && a.percent >= 0 ? percentBar(a.percent) : ''}
      ${bridge}`;
  }

  function statsTab(i, st) {
    const s = i.stats;
    const modes = Object.keys(s.modes).map(m => `${SK.esc(modeName(st, m))} <b>${s.modes[m]}</b>`).join(' · ');
    const pct = (right, asked) => asked ? Math.round(100 * right / asked) : 0;
    const cats = s.categories.map(c => `<span class="ov-ln ov-catrow">${TV.categoryTag(c.id)}`
      + `<span>${c.correct} von ${c.asked} richtig${c.asked ? ` (${pct(c.correct, c.asked)} %)` : ''}</span>`
      + `${percentBar(pct(c.correct, c.asked))}</span>`).join('');
    const feedback = i.feedback.map(f => `<li>${TV.btn({key: 'feedback:' + f.id, cls: 'ov-item',
      label: `${TV.categoryTag(f.category)} <b>${SK.esc(f.text)}</b> <span class="good">${SK.esc(f.answer)}</span>`
        + `<small class="ov-ln">gestellt ${f.asked} · richtig ${f.right} · zu leicht ${f.easy} · zu schwer ${f.hard}</small>`})}</li>`).join('');
    return `<div class="ov-acts">
        ${TV.btn({act: 'resetFeedback', label: 'Rückmeldungen löschen', cls: 'ghost', confirm: 'Wirklich löschen?'})}
        ${TV.btn({act: 'resetStats', label: 'Statistik und Chronik löschen', cls: 'ghost', confirm: 'Wirklich alles löschen?'})}
      </div>
      ${TV.btn({key: 'stats:modes', cls: 'ov-item', label: `<b>${SK.count(s.games, 'Spiel', 'Spiele')}</b>${modes ? ': ' + modes : ''}`})}
      <h3>Kategorien <small>${s.correct} von ${s.asked} richtig</small></h3>
      ${TV.btn({key: 'stats:categories', cls: 'ov-item', label: cats})}
      <h3>Rückmeldungen zu Fragen</h3>
      <p class="dim small">„Rückmeldungen löschen“ löscht auch die zu schweren Rätsel.</p>
      ${feedback ? `<ul class="ov-list">${feedback}</ul>` : emptyLine('Noch keine Rückmeldungen.')}`;
  }

  function playersTab(i, st) {
    const list = i.chronicle.players.slice().sort((a, b) => (b.games || 0) - (a.games || 0) || String(a.name).localeCompare(b.name));
    const byKey = {};
    list.forEach(c => { byKey[c.key] = c.name; });
    const cards = list.map(c => {
      const modes = Object.keys(c.modes || {}).map(m => {
        const x = c.modes[m];
        return `${SK.esc(modeName(st, m))} ${x.wins || 0}/${x.games || 0}` + (x.best !== undefined ? ` (Bestwert ${x.best})` : '');
      });
      const vs = Object.keys(c.vs || {}).map(k => {
        const r = c.vs[k];
        return `${SK.esc(byKey[k] || k)} ${r.ahead || 0}:${r.behind || 0}` + (r.equal ? ` (${r.equal}× gleich)` : '');
      });
      const more = (modes.length ? `<small class="ov-ln">Siege/Spiele: ${modes.join(' · ')}</small>` : '')
        + (vs.length ? `<small class="ov-ln">Gegen (vor:hinter): ${vs.join(' · ')}</small>` : '');
      return `<li>${TV.btn({key: 'career:' + c.key, act: 'removeStatPlayer', arg: {player: c.key}, cls: 'ov-item', confirm: c.name + ' aus der Statistik streichen?',
        label: career(c, {}) + more})}</li>`;
    }).join('');
    return `<p class="dim small">OK auf einem Spieler streicht ihn aus der Statistik.</p>
      ${cards ? `<ul class="ov-list ov-careers">${cards}</ul>` : emptyLine('Noch keine Spieler in der Chronik.')}`;
  }

  function gamesTab(i, st) {
    const r = i.chronicle.records;
    const records = Object.keys(r).sort().map(id => {
      const x = r[id];
      let what;
      let value;
      if (id.indexOf('punkte:') === 0) {
        what = 'Meiste Punkte · ' + SK.esc(modeName(st, id.slice(7)));
        value = SK.count(x.value, 'Punkt', 'Punkte');
      } else if (id === 'serie') {
        what = 'Längste Serie';
        value = x.value + ' richtig am Stück';
      } else if (id === 'buzzer') {
        what = 'Schnellster Buzz';
        value = seconds(x.value);
      } else if (id === 'tipp') {
        what = 'Bester Tipp';
        value = km(x.value) + ' daneben';
      } else {
        what = SK.esc(id);
        value = x.value;
      }
      return `<li>${TV.btn({key: 'record:' + id, cls: 'ov-item', label: `<b>${what}</b>: ${value} · ${SK.esc(x.name)} <small>${dateTime(x.t)}</small>`})}</li>`;
    }).join('');
    const games = i.chronicle.games.slice().reverse().map((g, n) => {
      const places = (g.entrants || []).slice().sort((a, b) => a.place - b.place).map(e =>
        `<span class="pl">${e.place}. ${SK.chip(e)} ${SK.esc(e.score || e.value)}</span>`).join(' ');
      const awards = (g.awards || []).map(a => `🏅 ${SK.esc(a.title)} · ${SK.esc(a.name)}`).join(' · ');
      return `<li>${TV.btn({key: 'game:' + g.t + ':' + n, cls: 'ov-item', label: `<b>${SK.esc(g.name)}</b> <small>${dateTime(g.t)} · `
        + `${Math.max(1, Math.round((g.ms || 0) / 60000))} Min.</small><span class="ov-places">${places}</span>`
        + (awards ? `<small>${awards}</small>` : '')})}</li>`;
    }).join('');
    return `<h3>Rekorde</h3>${records ? `<ul class="ov-list">${records}</ul>` : emptyLine('Noch keine Rekorde.')}
      <h3>Letzte Spiele</h3>${games ? `<ul class="ov-list">${games}</ul>` : emptyLine('Noch keine Spiele beendet.')}`;
  }

  function reportedTab(i) {
    /** Ein Abschnitt: die gemeldeten Einträge mit Freigeben, darunter Zurücksetzen; alle Knöpfe links untereinander. */
    const deck = (title, d, reset, rows, more) => `<h3>${title} <small>${stock(d)}</small></h3>
      ${rows.length ? `<ul class="ov-list">${rows.join('')}</ul>` : emptyLine('Nichts gemeldet.')}${more || ''}
      <div class="ov-acts">${TV.btn({act: reset, label: 'Gespielte zurücksetzen', cls: 'ghost', confirm: 'Wirklich zurücksetzen?'})}</div>`;
    const row = (act, field, id, html) => `<li class="ov-rep">${TV.btn({
      key: act + ':' + id, act: act, arg: {[field]: id}, label: 'Freigeben', cls: 'ghost'})}<span>${html}</span></li>`;
    const list = (title, rows, empty) => `<h4>${title}</h4>${rows.length ? `<ul class="ov-list">${rows.join('')}</ul>` : emptyLine(empty)}`;
    const item = (key, html) => `<li>${TV.btn({key: key, cls: 'ov-item', label: html})}</li>`;
    const t = i.topics;
    const r = i.riddles;
    const qr = i.reportUrl
      ? `<div class="qr"><img src="/qr.svg?d=${encodeURIComponent(i.reportUrl)}" alt=""></div>
         <div><p>Alles Gemeldete als Liste fürs Handy:</p><p class="url">${SK.esc(i.reportUrl)}</p></div>`
      : emptyLine('Keine Adresse im Netzwerk gefunden – ist der Fernseher mit dem WLAN verbunden?');
    return `<div class="ov-qr">${qr}</div>
      ${deck('Fragen', i.bank, 'resetPlayed', i.reported.map(q => row('unreport', 'question', q.id,
        `${TV.categoryTag(q.category)} <b>${SK.esc(q.text)}</b> <span class="good">${SK.esc(q.answer)}</span>`)))}
      ${deck('Personen', i.people, 'resetPeople', i.people.reported.map(p => row('unreportPerson', 'person', p.id, `<b>${SK.esc(p.name)}</b>`)))}
      ${deck('Themen', t, 'resetTopics', t.reported.map(x => row('unreportTopic', 'topic', x.id,
        `${TV.categoryTag(x.category)} <b>${SK.esc(x.title)}</b>`)),
        list('Anerkannte Antworten',
          t.accepted.map(x => item('accepted:' + x.id + ':' + x.answer, `${SK.esc(x.title)}: <b class="good">${SK.esc(x.answer)}</b>`)),
          'Keine Antwort anerkannt.')
        + (t.accepted.length ? `<div class="ov-acts">${TV.btn({act: 'clearAccepted', label: 'Anerkannte Antworten löschen', cls: 'ghost',
          confirm: 'Wirklich löschen?'})}</div>` : '')
        + list('Zu schwer', t.tooHard.map(x => item('topicHard:' + x.id, `${SK.esc(x.title)} <small>${x.count}× zu schwer</small>`)),
          'Kein Thema war zu schwer.'))}
      ${deck('Orte', i.places, 'resetPlaces', i.places.reported.map(p => row('unreportPlace', 'place', p.id,
        `${plainTag(SK.MAPS[p.map] || p.map)} <b>${SK.esc(p.text)}</b> <span class="good">${SK.esc(p.answer)}</span>`)))}
      ${deck('Rätsel', r, 'resetRiddles', r.reported.map(x => row('unreportRiddle', 'riddle', x.id,
        `${TV.categoryTag(x.category)} <b>${SK.esc(x.answer)}</b>`)),
        list('Zu schwer', r.tooHard.map(x => item('riddleHard:' + x.id, `${SK.esc(x.answer)} <small>${x.count}× zu schwer</small>`)),
          'Kein Rätsel war zu schwer.'))}
      ${deck('Ereignisse', i.events, 'resetEvents', i.events.reported.map(e => row('unreportEvent', 'event', e.id,
        `${plainTag(SK.EVENT_CATEGORIES[e.category] || e.category)} <b>${SK.esc(e.text)}</b> <span class="good">${SK.esc(e.year)}</span>`)))}`;
  }

  TV.screens.overview = {
    enter() {
      overview.v = null;
    },
    render(st) {
      if (st.v !== overview.v) {
        overview.v = st.v;
        loadInfo();
      }
      const i = overview.info;
      const near = neighbour();
      // Die Liste behält beim Neuzeichnen ihre Stelle, solange derselbe Reiter offen ist.
      const old = app.querySelector('.ov-body');
      if (old && old.getAttribute('data-tab') === overview.tab) {
        const top = old.scrollTop;
        Promise.resolve().then(() => {
          const box = app.querySelector('.ov-body');
          const el = document.activeElement;
          if (!box) return;
          box.scrollTop = top;
          if (box.contains(el)) el.scrollIntoView({block: 'nearest', inline: 'nearest'});
        });
      }
      let body = '<p class="dim">Lädt …</p>';
      if (overview.tab === 'app') body = appTab(st);
      else if (i && overview.tab === 'decks') body = decksTab(i, st);
      else if (i && overview.tab === 'stats') body = statsTab(i, st);
      else if (i && overview.tab === 'players') body = playersTab(i, st);
      else if (i && overview.tab === 'games') body = gamesTab(i, st);
      else if (i) body = reportedTab(i);
      // Der Nachbar des fokussierten Knopfs bekommt den Fokus, falls dieser wegfällt (Freigeben, Streichen).
      const mark = near && ` data-key="${SK.esc(near)}"`;
      const hasNear = mark && body.indexOf(mark) >= 0;
      if (hasNear) body = body.replace(mark, mark + ' data-first');
      const tabs = TABS.map(t => TV.btn({do: 'overviewTab', arg: t[0], label: t[1], first: !hasNear && t[0] === overview.tab,
        cls: t[0] === overview.tab ? 'on' : 'ghost'})).join('');
      return `<div class="screen overview">
        <header class="top"><h1>Übersicht</h1>${TV.message(st)}</header>
        <div class="split">
          <nav class="ov-tabs">${tabs}${TV.btn({do: 'go', arg: 'home', label: 'Zurück', cls: 'ghost back'})}</nav>
          <section class="ov-body scroll" data-tab="${overview.tab}">${body}</section>
        </div>
      </div>`;
    }
  };

  // ----- Spielbildschirm --------------------------------------------------------------------

  /** Pause oder Weiter; derselbe Schlüssel, damit der Fokus bleibt. */
  TV.pauseBtn = g => g.paused
    ? {key: 'pause', act: 'resume', label: '▶ Weiter', cls: 'good'}
    : {key: 'pause', act: 'pause', label: '⏸ Pause', cls: 'ghost'};

  /** Ein Modus, dessen Bildschirm es noch nicht gibt: nur der Punktestand. */
  const unknownMode = {
    render: (g, st) => TV.over(g) ? TV.ending(g, st, 'Nichts mehr zu spielen')
      : `<div class="split"><div class="main"></div>${TV.side(g)}</div>`,
    controls: () => []
  };

  TV.over = g => g.phase === 'OVER' || g.phase === 'EMPTY';

  function gameScreen(st) {
    const g = st.game;
    const m = TV.modes[g.mode] || unknownMode;
    const info = st.modes.find(x => x.id === g.mode);
    const controls = m.controls(g, st).slice();
    if (TV.over(g)) {
      controls.push({act: 'again', label: 'Nochmal', cls: 'good', first: true},
        {act: 'stop', label: 'Zur Lobby', cls: 'ghost'});
    } else if ((g.sub || g).mode !== 'wer-weiss-mehr' || ['INTRO', 'TURN', 'DECIDE'].includes((g.sub || g).phase)) {
      // Listenkönig nimmt die Pause nur, solange ein Thema gespielt wird.
      // Ohne Hauptaktion steht der Fokus auf der Pause, nicht auf einem Knopf wie „Melden“.
      controls.push(Object.assign({first: !controls.some(c => c.first)}, TV.pauseBtn(g.sub || g)));
    }
    controls.push({do: 'menu', label: 'Menü', cls: 'ghost'});
    return `<div class="screen game">
      <header class="top"><h1>${SK.esc(info ? info.name : g.mode)}</h1>
        <span class="dim">${m.status ? m.status(g) : ''}</span>
        ${(g.sub || g).paused ? '<span class="tag">⏸ Pause</span>' : ''}${TV.message(st)}</header>
      <main class="stage">${m.render(g, st)}</main>
      <footer class="controls">${controls.map(TV.btn).join('')}</footer>
    </div>`;
  }

  /** Die Punkteliste am Rand; mark hebt eine Einheit hervor, extra ergänzt jede Zeile. */
  TV.side = (g, mark, extra) => `<aside class="side scroll">${SK.scores(g.scores, {mark: mark, extra: extra})}</aside>`;

  /** Wie die letzte Entscheidung (g.last) ausfiel. */
  TV.verdict = function (g, extra) {
    const who = SK.find(g.scores, g.last.player);
    return `<p class="verdict ${g.last.right ? 'good' : 'bad'}">${g.last.right ? '✓ Richtig' : '✗ Falsch'}`
      + `${who ? ' · ' + SK.esc(who.name) : ''}${extra || ''}${g.last.flipped ? ' <small>(korrigiert)</small>' : ''}</p>`;
  };

  /** Die Entscheidung umdrehen. */
  TV.flipBtn = g => ({act: 'flip', label: g.last && g.last.right ? 'Doch falsch' : 'Doch richtig', cls: 'ghost'});

  /** Wer gebuzzert hat, und wer knapp dahinter war. */
  TV.buzz = function (g, st) {
    if (!g.buzz) return '';
    const p = SK.find(st.players, g.buzz.player) || {name: g.buzz.name};
    const unit = SK.find(g.scores, g.buzz.entrant);
    return `<p class="buzz">🔔 ${SK.chip(p)}${unit && unit.team ? ` <small>${SK.esc(unit.name)}</small>` : ''} hat gebuzzert</p>`
      + (g.close ? `<p class="dim">Knapp dahinter: ${SK.esc(g.close)} (${SK.esc(g.closeGap)})</p>` : '');
  };

  /**
   * Das Ende: Sieger, dann der Rückblick des Spiels (beim Party-Abend nur fürs ganze Spiel);
   * more (HTML) steht unter der Überschrift.
   */
  TV.ending = function (g, st, empty, more) {
    const names = (g.winners || []).map(id => SK.find(g.scores, id)).filter(Boolean).map(s => SK.esc(s.name));
    const head = g.phase === 'EMPTY' ? SK.esc(empty)
      : names.length ? `🏆 ${names.join(' & ')} ${names.length > 1 ? 'gewinnen' : 'gewinnt'}!` : 'Spielende';
    const rec = st.recap && st.game === g ? st.recap : null;
    return `<div class="ending"><h2 class="big">${head}</h2>${more || ''}${rec ? TV.recap(rec) : TV.side(g)}</div>`;
  };

  function seconds(ms) {
    return (ms / 1000).toFixed(1).replace('.', ',') + ' s';
  }

  function km(v) {
    return v < 10 ? v.toFixed(1).replace('.', ',') + ' km' : Math.round(v).toLocaleString('de-DE') + ' km';
  }

  /** Die Bilanz eines Mitspielers aus der Chronik, wie sie vor diesem Spiel stand. */
  function career(c, rec) {
    let head = SK.count(c.games || 0, 'Spiel', 'Spiele') + ' · ' + SK.count(c.wins || 0, 'Sieg', 'Siege');
    if (c.right || c.wrong) head += ` · ${c.right || 0} von ${(c.right || 0) + (c.wrong || 0)} richtig`;
    const more = [];
    const m = c.modes && c.modes[rec.mode];
    if (m) more.push(`${SK.esc(rec.name)}: ${SK.count(m.wins || 0, 'Sieg', 'Siege')} in ${SK.count(m.games || 0, 'Spiel', 'Spielen')}`
      + (m.best !== undefined ? `, Bestwert ${m.best}` : ''));
    if (c.streak) more.push('Beste Serie ' + c.streak);
    if (c.fastMs) more.push('Schnellster Buzz ' + seconds(c.fastMs));
    if (c.bestKm !== undefined) more.push('Bester Tipp ' + km(c.bestKm) + ' daneben');
    if (c.tops) more.push(c.tops + '× ganz oben auf der Leiter');
    return `<div class="career">${SK.chip(c)}<small>${head}${more.length ? '<br>' + more.join(' · ') : ''}</small></div>`;
  }

  /** Der Rückblick (recap): Plätze, Urkunden und die Bilanzen der Mitspieler. */
  TV.recap = function (rec) {
    const entrants = (rec.entrants || []).slice().sort((a, b) => a.place - b.place);
    const places = entrants.map(e => `<li><span class="pl">${e.place}.</span>${SK.chip(e)}`
      + (e.team ? `<small>${SK.esc((e.names || []).join(' & '))}</small>` : '')
      + `<b class="pt">${SK.esc(e.score || e.value)}</b></li>`).join('');
    const awards = (rec.awards || []).map(a => `<div class="award"><b>🏅 ${SK.esc(a.title)}</b>`
      + `<span>${SK.esc(a.name)}</span><small>${SK.esc(a.text)}</small></div>`).join('');
    const careers = Object.keys(rec.careers || {}).map(k => career(rec.careers[k], rec)).join('');
    return `<div class="recap">
      <section><h3>Plätze <small>· ${Math.max(1, Math.round((rec.ms || 0) / 60000))} Min.</small></h3><ol class="scores">${places}</ol></section>
      ${awards ? `<section><h3>Urkunden</h3>${awards}</section>` : ''}
      ${careers ? `<section class="careers scroll"><h3>Bisherige Bilanz</h3><div>${careers}</div></section>` : ''}
    </div>`;
  };

  // ----- Verpixeltes Foto -------------------------------------------------------------------

  const images = {};

  /** Ein Bild einmal laden und behalten, damit neu gezeichnete Seiten es nicht neu holen. */
  function image(src) {
    if (!images[src]) {
      images[src] = new Image();
      images[src].src = src;
    }
    return images[src];
  }

  let drawing = false;

  /** canvas.pix zeigt das Foto in groben Blöcken, die mit data-sharp (0 bis 1) feiner werden. */
  function pixels() {
    const now = Date.now();
    app.querySelectorAll('canvas.pix').forEach(c => { c.from = now; });
    if (!drawing && app.querySelector('canvas.pix')) {
      drawing = true;
      requestAnimationFrame(drawPixels);
    }
  }

  function drawPixels() {
    const list = app.querySelectorAll('canvas.pix');
    drawing = list.length > 0;
    list.forEach(c => {
      const im = image(c.getAttribute('data-src'));
      if (!im.complete || !im.naturalWidth) return;
      let sharp = Number(c.getAttribute('data-sharp'));
      if (c.getAttribute('data-run') === '1') sharp += (Date.now() - c.from) / Number(c.getAttribute('data-ms'));
      // 6 Blöcke breit bei 0, jede Siebtel-Schärfe doppelt so viele, scharf bei 1
      const w = sharp >= 1 ? im.naturalWidth : Math.min(im.naturalWidth, Math.round(6 * Math.pow(2, sharp * 7)));
      const h = Math.max(1, Math.round(w * im.naturalHeight / im.naturalWidth));
      if (c.width === w && c.height === h && c.done) return;
      c.width = w;
      c.height = h;
      c.getContext('2d').drawImage(im, 0, 0, w, h);
      c.done = true;
    });
    if (drawing) requestAnimationFrame(drawPixels);
  }

  // ----- Wissensroulette (reihum) -----------------------------------------------------------

  /** TurnQuiz.SPIN_MS und ANSWER_MS. */
  const SPIN_MS = 4200;
  const ANSWER_MS = 60000;

  /** Das Rad, das auf g.category landet; die Verzögerung setzt es nach neuem Zeichnen fort. */
  function wheel(g) {
    const seg = 360 / SK.CATEGORIES.length;
    const i = Math.max(0, SK.CATEGORIES.findIndex(c => c.id === g.category));
    const to = 360 * 6 - (i * seg + seg / 2) + (g.spin * 37 % 40 - 20);
    const stops = SK.CATEGORIES.map((c, n) => `${c.color} ${n * seg}deg ${(n + 1) * seg}deg`).join(',');
    const labels = SK.CATEGORIES.map((c, n) =>
      `<span style="transform:rotate(${n * seg + seg / 2}deg)"><b>${c.icon}</b></span>`).join('');
    return `<div class="wheel-box"><i class="pointer"></i><div class="wheel${g.paused ? ' stopped' : ''}" `
      + `style="--to:${to}deg;background:conic-gradient(${stops});animation-delay:-${Math.max(0, SPIN_MS - g.left)}ms">`
      + `${labels}</div></div>`;
  }

  TV.categoryTag = id => {
    const c = SK.category(id);
    return `<span class="cat" style="--c:${c.color}">${c.icon} ${SK.esc(c.name)}</span>`;
  };

  /** Richtige Antworten je Kategorie in einer Zeile der Punkteliste. */
  function pips(s) {
    return '<span class="pips">' + (s.categories || []).map(c =>
      `<i style="--c:${SK.category(c.id).color}" class="${c.correct ? 'got' : ''}">${c.asked ? c.correct : ''}</i>`).join('') + '</span>';
  }

  function turnQuestion(g) {
    const q = g.question || {};
    const open = g.phase !== 'QUESTION';
    let html = `<div class="qhead">${TV.categoryTag(g.category)}${g.picture ? '<span class="tag">📷 Bildfrage</span>' : ''}`
      + `${g.timer && g.phase === 'QUESTION' ? SK.countdown(g.left, g.paused) : ''}</div>`;
    if (g.timer && g.phase === 'QUESTION') html += SK.countdown(g.left, g.paused, ANSWER_MS);
    html += '<div class="qbody">';
    if (q.image) {
      html += `<figure class="pic"><img src="/bild/${encodeURIComponent(q.image)}" alt="">`
        + `${open && q.credit ? `<figcaption>${SK.esc(q.credit)}</figcaption>` : ''}</figure>`;
    }
    html += `<div class="qtext"><p class="question">${SK.esc(q.text)}</p>`;
    if (g.timeUp && g.phase === 'ANSWER') html += '<p class="verdict bad">Die Zeit ist um!</p>';
    if (open) html += `<p class="answer">${SK.esc(q.answer)}</p>${q.info ? `<p class="info">${SK.esc(q.info)}</p>` : ''}`;
    if (g.phase === 'RESULT' && g.last) html += TV.verdict(g) + `<p class="dim">Gleich geht es weiter ${SK.countdown(g.left, g.paused)}</p>`;
    return html + '</div></div>';
  }

  function rateBtns(g) {
    return [['easy', 'Zu leicht'], ['hard', 'Zu schwer']].map(r => ({
      key: 'rate:' + r[0], act: 'rate', arg: {level: r[0]}, cls: 'ghost', off: !!g.rated,
      label: (g.rated === r[0] ? '✓ ' : '') + r[1]
    }));
  }

  TV.modes.reihum = {
    status: g => 'Runde ' + g.round + (g.target ? ' · Ziel: ' + SK.count(g.target, 'Punkt', 'Punkte') : ''),
    render(g, st) {
      if (TV.over(g)) return TV.ending(g, st, 'Keine Fragen mehr');
      const who = SK.find(g.scores, g.turn);
      return `<div class="split"><div class="main">
          <p class="turn">${who ? SK.chip(who) + (who.team ? ` <small>${SK.esc(who.names)}</small>` : '') + ' ist dran' : ''}
            ${g.phase === 'SPIN' && g.pictureRound ? '<span class="tag">📷 Bildrunde</span>' : ''}</p>
          ${g.phase === 'SPIN' ? wheel(g) : turnQuestion(g)}</div>${TV.side(g, g.turn, pips)}</div>`;
    },
    controls(g) {
      switch (g.phase) {
        case 'SPIN':
          return [{act: 'skip', label: 'Rad anhalten', first: true}];
        case 'QUESTION':
          return [{act: 'reveal', label: 'Aufdecken', first: true}, {act: 'report', label: 'Melden', cls: 'ghost'}];
        case 'ANSWER':
          return [{act: 'correct', label: '✓ Richtig', cls: 'good', first: true}, {act: 'wrong', label: '✗ Falsch', cls: 'bad'}]
            .concat(rateBtns(g), {act: 'report', label: 'Melden', cls: 'ghost'});
        case 'RESULT':
          return [{act: 'skip', label: 'Weiter', first: true}, TV.flipBtn(g)].concat(rateBtns(g));
        default:
          return [];
      }
    }
  };

  // ----- Schnappschuss (wer-ist-das) --------------------------------------------------------

  TV.modes['wer-ist-das'] = {
    status: g => 'Foto ' + g.number + (g.target ? ' · Ziel: ' + SK.count(g.target, 'Punkt', 'Punkte') : ''),
    render(g, st) {
      if (TV.over(g)) return TV.ending(g, st, 'Keine Fotos mehr');
      const p = g.person || {};
      const src = p.image ? '/person/' + encodeURIComponent(p.image) : '';
      let photo;
      if (g.phase === 'COUNTDOWN') {
        photo = `<div class="count">${SK.countdown(g.left, g.paused)}<p>Gleich kommt das Foto …</p></div>`;
      } else if (g.sharp < 1) {
        photo = `<canvas class="pix" data-src="${src}" data-sharp="${g.sharp}" data-run="${g.sharpening ? 1 : 0}" data-ms="${g.pixelMs}"></canvas>`;
      } else {
        photo = `<img src="${src}" alt="">`;
      }
      let says = g.phase === 'SHOW' ? '<p class="hint">Wer ist das? Buzzert am Handy!</p>' : TV.buzz(g, st);
      if (g.phase === 'BUZZED') says += SK.countdown(g.left, g.paused, g.answerMs);
      if (p.name) says += `<p class="answer">${SK.esc(p.name)}</p>${p.info ? `<p class="info">${SK.esc(p.info)}</p>` : ''}`;
      if (g.phase === 'ANSWER' && !g.buzz) says += '<p class="dim">Niemand hat gebuzzert.</p>';
      if (g.phase === 'RESULT' && g.last) says += TV.verdict(g) + `<p class="dim">Nächstes Foto ${SK.countdown(g.left, g.paused)}</p>`;
      return `<div class="split"><div class="main photo-stage">
          <figure class="photo">${photo}${p.name && p.credit ? `<figcaption>${SK.esc(p.credit)}</figcaption>` : ''}</figure>
          <div class="says">${says}</div></div>${TV.side(g, g.buzz && g.buzz.entrant)}</div>`;
    },
    controls(g) {
      switch (g.phase) {
        case 'COUNTDOWN':
          return [{act: 'skip', label: 'Sofort zeigen', first: true}, {act: 'report', label: 'Melden', cls: 'ghost'}];
        case 'SHOW':
        case 'BUZZED':
          return [{act: 'reveal', label: 'Aufdecken', first: true}, {act: 'report', label: 'Melden', cls: 'ghost'}];
        case 'ANSWER':
          return (g.buzz ? [{act: 'correct', label: '✓ Richtig', cls: 'good', first: true}, {act: 'wrong', label: '✗ Falsch', cls: 'bad'}]
            : [{act: 'skip', label: 'Weiter', first: true}]).concat({act: 'report', label: 'Melden', cls: 'ghost'});
        case 'RESULT':
          return [{act: 'skip', label: 'Weiter', first: true}, TV.flipBtn(g)];
        case 'OVER':
          return g.last && g.last.right ? [TV.flipBtn(g)] : [];
        default:
          return [];
      }
    }
  };

  // ----- Inkognito --------------------------------------------------------------------------

  TV.modes.inkognito = {
    status: g => 'Rätsel ' + g.number + (g.rounds ? '/' + g.rounds : ''),
    render(g, st) {
      if (TV.over(g)) return TV.ending(g, st, 'Keine Rätsel mehr');
      const r = g.riddle || {};
      const hints = r.hints || [];
      let top = '';
      if (g.phase === 'INTRO') {
        top = `<div class="clockrow"><b>Neues Rätsel</b><span>Erster Hinweis ${SK.countdown(g.left, g.paused)}</span></div>`;
      } else if (g.phase === 'CLUES') {
        const next = g.shown < g.clues ? g.shown * g.clueMs - g.elapsed : 0;
        const end = g.endMs - g.elapsed;
        top = `<div class="clockrow"><b>Jetzt ${SK.count(g.worth, 'Punkt', 'Punkte')}</b>`
          + (next > 0 ? `<span>Nächster Hinweis ${SK.countdown(next, !g.running)}</span>` : '<span>Letzter Hinweis</span>')
          + `<span>Auflösung ${SK.countdown(end, !g.running)}</span></div>${SK.countdown(end, !g.running, g.endMs)}`;
      }
      let clues = '';
      for (let i = 0; i < g.clues; i++) {
        clues += `<li class="${hints[i] ? '' : 'closed'}"><span class="worth">${g.clues - i}</span>${hints[i] ? SK.esc(hints[i]) : '?'}</li>`;
      }
      let says = '';
      if (g.buzz && (g.phase === 'BUZZED' || g.phase === 'ANSWER')) {
        says += TV.buzz(g, st)
          + `<p class="dim">Nach ${SK.count(g.shown, 'Hinweis', 'Hinweisen')}: ${SK.count(g.clues + 1 - g.shown, 'Punkt', 'Punkte')}</p>`;
      }
      if (r.name) {
        says += `<p class="answer">${SK.esc(r.name)}</p>`
          + (r.also && r.also.length ? `<p class="dim">Auch richtig: ${r.also.map(SK.esc).join(', ')}</p>` : '')
          + (r.info ? `<p class="info">${SK.esc(r.info)}</p>` : '');
      }
      if (g.phase === 'RESULT') {
        says += (g.nobody ? '<p class="verdict bad">Niemand hat es erraten</p>'
          : g.last ? TV.verdict(g, ` · ${g.last.points > 0 ? '+' : ''}${g.last.points}`) : '')
          + `<p class="dim">Nächstes Rätsel ${SK.countdown(g.left, g.paused)}</p>`;
      }
      return `<div class="split"><div class="main">${top}<div class="says">${says}</div>
          <ol class="clues">${clues}</ol></div>
        ${TV.side(g, g.buzz && g.buzz.entrant)}</div>`;
    },
    controls(g) {
      switch (g.phase) {
        case 'INTRO':
          return [{act: 'skip', label: 'Los', first: true}, {act: 'report', label: 'Melden', cls: 'ghost'}];
        case 'CLUES':
          return [{act: 'reveal', label: 'Auflösen', first: true}, {act: 'report', label: 'Melden', cls: 'ghost'}];
        case 'BUZZED':
          return [{act: 'reveal', label: 'Aufdecken', first: true}, {act: 'report', label: 'Melden', cls: 'ghost'}];
        case 'ANSWER':
          return [{act: 'correct', label: '✓ Richtig', cls: 'good', first: true}, {act: 'wrong', label: '✗ Falsch', cls: 'bad'},
            {act: 'tooHard', label: 'Zu schwer', cls: 'ghost'}, {act: 'report', label: 'Melden', cls: 'ghost'}];
        case 'RESULT':
          return [{act: 'skip', label: 'Weiter', first: true}].concat(g.nobody ? [] : [TV.flipBtn(g)],
            {act: 'tooHard', label: 'Zu schwer', cls: 'ghost'});
        default:
          return [];
      }
    }
  };

  // ----- Gemeinsames von Listenkönig, Punktlandung, Zeitsprung und Party-Abend --------------

  /** Wie eine Nennung ausging (WhoKnowsMore.Kind, TimeJump.Kind). */
  const KINDS = {RIGHT: 'zählt', WRONG: 'falsch', TWICE: 'schon genannt', PASS: 'gepasst', TIME: 'Zeit um'};

  /** Die Punkteliste am Rand mit eigenen Angaben für SK.scores (field, mark, extra, unit). */
  const sideWith = (g, opts) => `<aside class="side scroll">${SK.scores(g.scores, opts)}</aside>`;

  /** Eine Liste mit vorgegebenen Plätzen, schon sortiert: rows = [{s, place, value, extra}]. */
  function ranked(rows, mark) {
    return '<ol class="scores">' + rows.map(r => `<li class="${r.s.id === mark ? 'mark' : ''}${r.s.out ? ' out' : ''}">`
      + `<span class="pl">${r.place}.</span>${SK.chip(r.s)}`
      + (r.s.names && r.s.names !== r.s.name ? `<small>${SK.esc(r.s.names)}</small>` : '')
      + `<b class="pt">${SK.esc(r.value)}</b>${r.extra || ''}</li>`).join('') + '</ol>';
  }

  /** Wer ausgeschieden ist, und warum. */
  const outTag = s => s.out ? `<small class="bad">raus${s.outKind ? ' · ' + KINDS[s.outKind] : ''}</small>` : '';

  /** Wer dran ist: Name, bei Teams die Mitglieder. */
  const turnChip = s => s ? SK.chip(s) + (s.team ? ` <small>${SK.esc(s.names)}</small>` : '') : '';

  // ----- Listenkönig (wer-weiss-mehr) -------------------------------------------------------

  /** Zu welchem Rückblick (recap.t) er statt der Auflösung zu sehen ist. */
  let recapFor = null;
  TV.on.knowRecap = id => {
    recapFor = recapFor === id ? null : id;
    render();
  };

  /** Das letzte Thema ist aufgelöst: das Spiel ist aus. */
  const knowDone = g => g.phase === 'REVEAL' && g.topicNo >= g.topics;

  function knowItems(g) {
    const slot = (no, label, by, cls) => `<li class="${cls}"${by ? ` style="--c:${SK.color(by.color)}"` : ''}>`
      + `<span class="no">${no}</span><span class="nm">${SK.esc(label)}</span>${by ? SK.avatar(by) : ''}</li>`;
    const items = (g.items || []).map((it, i) => {
      const label = it.name ? (it.short && it.name.length > 20 ? it.short : it.name) : '';
      return slot(i + 1, label, it.by && SK.find(g.scores, it.by), it.found ? 'found' : it.name ? 'missed' : '');
    });
    const extras = (g.extras || []).map(x => slot('+', x.name, SK.find(g.scores, x.by), 'found extra'));
    return `<ol class="items">${items.concat(extras).join('')}</ol>`;
  }

  /** Die letzten Nennungen, die neueste oben. */
  function knowLog(g) {
    return '<ol class="log">' + (g.log || []).slice().reverse().map(a => {
      const by = SK.find(g.scores, a.entrant);
      const said = a.text ? `„${SK.esc(a.text)}“` : '';
      const solution = a.solution && a.solution !== a.text ? ` <small>= ${SK.esc(a.solution)}</small>` : '';
      return `<li>${SK.avatar(by || {name: a.name})}<b>${SK.esc(a.name || (by ? by.name : '?'))}</b>${said}${solution}`
        + `<span class="${a.kind === 'RIGHT' ? 'good' : 'bad'}">${KINDS[a.kind] || ''}${a.extra >= 0 ? ' · extra' : ''}</span>`
        + `${a.ruled ? '<small>(gewertet)</small>' : ''}</li>`;
    }).join('') + '</ol>';
  }

  /** Die Plätze: beim Entscheiden und Auflösen nach Platz, am Ende nach der Gesamtwertung. */
  function knowSide(g) {
    const total = knowDone(g) && g.topics > 1;
    const sum = s => s.total !== undefined ? `<small>Gesamt: ${s.totalFound} gefunden · Platz ${s.totalPlace}</small>` : '';
    if (g.phase !== 'DECIDE' && g.phase !== 'REVEAL') {
      return sideWith(g, {field: 'found', mark: g.turn, extra: s => outTag(s) + sum(s)});
    }
    const rows = g.scores.map(s => total ? {s: s, place: s.totalPlace, value: s.totalFound, extra: outTag(s)}
      : {s: s, place: s.place, value: s.found, extra: outTag(s) + sum(s)});
    rows.sort((a, b) => a.place - b.place);
    return `<aside class="side scroll">${ranked(rows)}</aside>`;
  }

  TV.modes['wer-weiss-mehr'] = {
    status: g => (g.topics > 1 ? `Thema ${Math.min(g.topicNo, g.topics)}/${g.topics}` : ''),
    render(g, st) {
      if (TV.over(g)) return TV.ending(g, st, 'Keine Themen mehr');
      const t = g.topic || {};
      if (knowDone(g) && st.recap && st.game === g && recapFor === st.recap.t) {
        return `<div class="ending"><h2 class="big">Rückblick</h2>${TV.recap(st.recap)}</div>`;
      }
      let now = '';
      if (g.phase === 'INTRO') now = `<p class="turn">Gleich geht es los ${SK.countdown(g.left, g.paused)}</p>`;
      if (g.phase === 'TURN') {
        const who = SK.find(g.scores, g.turn);
        now = `<p class="turn">${turnChip(who)} ist dran`
          + `${who && who.team && g.typingName ? ` · <b>${SK.esc(g.typingName)}</b> tippt` : ''} ${SK.countdown(g.left, g.paused)}</p>`
          + SK.countdown(g.left, g.paused, g.turnMs);
      }
      if (g.phase === 'DECIDE') now = `<p class="turn">Entschieden! Auflösung ${SK.countdown(g.left, g.paused)}</p>`;
      if (g.phase === 'REVEAL') {
        const firsts = g.scores.filter(s => (knowDone(g) && g.topics > 1 ? s.totalPlace : s.place) === 1).map(s => SK.esc(s.name));
        now = `<p class="verdict good">${knowDone(g) ? `🏆 ${firsts.join(' & ')} ${firsts.length > 1 ? 'gewinnen' : 'gewinnt'}!`
          : `Platz 1: ${firsts.join(' & ')}`}</p>`
          + (t.info || t.asOf ? `<p class="info">${SK.esc(t.info)}${t.asOf ? ` <small>(Stand: ${SK.esc(t.asOf)})</small>` : ''}</p>` : '');
      }
      return `<div class="split"><div class="main know">
          <div class="topic"><h2>${SK.esc(t.title)} <small>${g.found || 0} von ${t.count || 0} gefunden</small></h2>
            ${t.context ? `<p>${SK.esc(t.context)}</p>` : ''}${t.hint ? `<p class="dim">Tipp: ${SK.esc(t.hint)}</p>` : ''}</div>
          ${knowItems(g)}
          <div class="now">${now}</div>
          ${knowLog(g)}
        </div>${knowSide(g)}</div>`;
    },
    controls(g, st) {
      const judge = [];
      if (g.canAccept) judge.push({act: 'accept', label: '✓ Doch gelten lassen', cls: 'good'});
      if (g.canReject) judge.push({act: 'reject', label: '✗ Nicht gelten lassen', cls: 'bad'});
      const report = {act: 'report', label: 'Melden', cls: 'ghost'};
      switch (g.phase) {
        case 'INTRO':
          return [{act: 'skip', label: 'Los', first: true}, report];
        case 'TURN':
          return judge.concat(report);
        case 'DECIDE':
          return [{act: 'skip', label: 'Auflösen', first: true}].concat(judge, report);
        case 'REVEAL': {
          const own = st.game === g;
          let list = [];
          if (!knowDone(g)) list.push({act: 'skip', label: 'Nächstes Thema', first: true});
          else if (own) list.push({act: 'again', label: 'Nochmal', cls: 'good', first: true}, {act: 'stop', label: 'Zur Lobby', cls: 'ghost'});
          if (knowDone(g) && own && st.recap) {
            list.push({do: 'knowRecap', arg: st.recap.t, cls: 'ghost', label: recapFor === st.recap.t ? 'Auflösung' : 'Rückblick'});
          }
          list = list.concat({key: 'tooHard', act: 'tooHard', label: g.ratedHard ? '✓ Zu schwer' : 'Zu schwer', cls: 'ghost', off: g.ratedHard}, report);
          return list;
        }
        default:
          return [];
      }
    }
  };

  // ----- Punktlandung (wo-war-das) ----------------------------------------------------------

  /** Die Karte bleibt dasselbe Element über neue Stände hinweg: Aufbau und Zoom bleiben. */
  const mapBox = document.createElement('div');
  mapBox.className = 'mapbox';
  /** Der Stand, den die Karte zeigen soll; render setzt ihn, maps zeichnet nach dem Zeichnen. */
  let mapGame = null;
  let revealTimer = null;
  /** Wann ein Stand ankam: die Auflösung läuft von da an weiter, auch wenn neu gezeichnet wird. */
  const since = new WeakMap();

  /** Wie lange die Auflösung dieses Stands noch läuft. */
  function revealLeft(g) {
    if (!since.has(g)) since.set(g, Date.now());
    return Math.max(0, (g.revealLeft || 0) - (Date.now() - since.get(g)));
  }

  /**
   * Nach dem Zeichnen: die Karte in ihren Platz setzen. Eingesetzt beginnen ihre Animationen von
   * vorn, darum zeichnet karte.js sie jedes Mal mit der Restzeit der Auflösung neu.
   */
  function maps() {
    const slot = app.querySelector('.karte-slot');
    if (!slot || !mapGame || !window.Karte) return;
    slot.appendChild(mapBox);
    Karte.draw(mapBox, Object.assign({}, mapGame, {revealLeft: revealLeft(mapGame)}), {phone: false});
  }

  function whereLocks(g) {
    const members = [];
    g.scores.forEach(s => (s.members || []).forEach(m => members.push(m)));
    return `<p class="locks"><b>${g.locked.length} von ${g.expected} festgelegt</b>`
      + members.map(m => `<span class="lock${m.locked ? ' on' : ''}">${SK.chip(m)}</span>`).join('') + '</p>';
  }

  TV.modes['wo-war-das'] = {
    status: g => `Ort ${Math.max(1, Math.min(g.round, g.rounds))}/${g.rounds}`,
    render(g, st) {
      mapGame = null;
      if (TV.over(g)) {
        const b = g.best;
        return TV.ending(g, st, 'Keine Orte mehr', b ? `<p class="best">Bester Tipp: <b>${SK.esc(b.name)}</b>, `
          + `${km(b.km)} daneben bei „${SK.esc(b.text)}“</p>` : '');
      }
      const q = g.question || {};
      mapGame = g;
      let below = '';
      if (g.phase === 'INTRO') below = `<p class="turn">Gleich wird getippt ${SK.countdown(g.left, g.paused)}</p>`;
      if (g.phase === 'GUESS') below = whereLocks(g);
      if (g.phase === 'REVEAL') {
        below = `<p class="answer">${SK.esc(q.answer)}</p>${q.info ? `<p class="info">${SK.esc(q.info)}</p>` : ''}`;
        // Ist die Auflösung durchgelaufen, heißt „Alles zeigen“ wieder „Weiter“.
        clearTimeout(revealTimer);
        if (revealLeft(g) > 0) revealTimer = setTimeout(render, revealLeft(g) + 100);
      }
      const clock = g.phase === 'GUESS' ? SK.countdown(g.left, g.paused) : '';
      const last = s => s.last !== undefined
        ? `<small>+${s.last}${s.lastKm >= 0 ? ' · ' + km(s.lastKm) : ' · kein Tipp'}</small>` : '';
      return `<div class="split"><div class="main where">
          <div class="qhead"><p class="question">${SK.esc(q.text)}</p>${clock}</div>
          ${q.country && g.phase !== 'REVEAL' ? '<p class="dim">Gesucht ist ein Land: jeder Punkt darin ist ein Treffer.</p>' : ''}
          ${g.phase === 'GUESS' ? SK.countdown(g.left, g.paused, g.guessMs) : ''}
          <div class="karte-slot"></div>
          <div class="below">${below}</div>
        </div>${sideWith(g, {extra: last})}</div>`;
    },
    controls(g) {
      const report = {act: 'report', label: 'Melden', cls: 'ghost'};
      switch (g.phase) {
        case 'INTRO':
          return [{act: 'skip', label: 'Los', first: true}, report];
        case 'GUESS':
          return [{act: 'skip', label: 'Auflösen', first: true}, report];
        case 'REVEAL':
          return [{act: 'skip', first: true,
            label: revealLeft(g) > 0 ? 'Alles zeigen' : g.round >= g.rounds ? 'Zum Ergebnis' : 'Nächster Ort'}, report];
        default:
          return [];
      }
    }
  };

  // ----- Zeitsprung -------------------------------------------------------------------------

  const year = y => (y < 0 ? -y + ' v. Chr.' : String(y));

  /** Der Zeitstrahl von links (früh) nach rechts; die gewählte Karte steht an ihrer Stelle. */
  function timeline(g) {
    const tl = g.timeline || [];
    const r = g.phase === 'REVEAL' && g.reveal;
    const card = (c, cls, y) => `<div class="tcard ${cls}"><b>${y}</b><span>${SK.esc(c.text)}</span></div>`;
    let h = '';
    for (let i = 0; i <= tl.length; i++) {
      if (g.phase === 'PLACE' && g.pick && i === g.slot) h += card(g.pick, 'now', '?');
      if (r && !r.right && r.card && i === r.slot) h += card(r.card, 'wrong', year(r.card.year));
      if (i < tl.length) h += card(tl[i], r && r.right && r.card && r.card.id === tl[i].id ? 'right' : '', year(tl[i].year));
    }
    return `<div class="timeline">${h}</div>`;
  }

  TV.modes.zeitsprung = {
    status: g => `Noch ${SK.count((g.pile || []).length, 'Karte', 'Karten')} im Stapel`,
    render(g, st) {
      if (TV.over(g)) return TV.ending(g, st, '', g.draw ? '<p class="best">Unentschieden – der Stapel ist leer.</p>' : '');
      const who = SK.find(g.scores, g.turn);
      let top = '';
      if (g.phase === 'INTRO') top = `<p class="turn">${turnChip(who)} fängt an ${SK.countdown(g.left, g.paused)}</p>`;
      if (g.phase === 'PICK' || g.phase === 'PLACE') {
        top = `<p class="turn">${turnChip(who)} ${g.phase === 'PICK' ? 'wählt eine Karte' : 'sortiert ein'} ${SK.countdown(g.left, g.paused)}</p>`
          + SK.countdown(g.left, g.paused, g.turnMs);
      }
      if (g.phase === 'REVEAL' && g.reveal) {
        const r = g.reveal;
        top = `<p class="verdict ${r.right ? 'good' : 'bad'}">${r.kind === 'RIGHT' ? '✓ Richtig eingeordnet'
          : r.kind === 'WRONG' ? '✗ Falsch eingeordnet' : '⌛ Die Zeit ist um'}${who ? ' · ' + SK.esc(who.name) : ''}</p>`
          + `<p class="hint">${r.card ? `„${SK.esc(r.card.text)}“ war <b>${year(r.card.year)}</b>. ` : ''}`
          + `<span class="dim">Weiter ${SK.countdown(g.left, g.paused)}</span></p>`;
      }
      let pile = '';
      if (g.phase === 'PICK') {
        pile = '<p class="dim">Der Stapel: gewählt wird am Handy – oder hier für den, der dran ist.</p>'
          + '<div class="pile">' + g.pile.map(c => TV.btn({key: 'pick:' + c.id, act: 'pick', arg: {card: c.id},
          cls: 'ghost', label: SK.esc(c.text)})).join('') + '</div>';
      } else if (g.phase === 'PLACE' && g.pick) {
        pile = `<p class="dim">Früher steht links, später rechts. Noch ${SK.count(g.pile.length, 'Karte', 'Karten')} im Stapel.</p>`;
      }
      return `<div class="split"><div class="main">${top}${timeline(g)}${pile}</div>`
        + `${sideWith(g, {field: 'right', unit: 'richtig', mark: g.turn, extra: outTag})}</div>`;
    },
    controls(g) {
      switch (g.phase) {
        case 'INTRO':
          return [{act: 'skip', label: 'Los', first: true}];
        case 'PLACE':
          return [{key: 'move:-1', act: 'move', arg: {dir: -1}, label: '◀ Früher', cls: 'ghost', first: true},
            {key: 'move:1', act: 'move', arg: {dir: 1}, label: 'Später ▶', cls: 'ghost'},
            {act: 'place', label: 'Einordnen', cls: 'good'}, {act: 'unpick', label: 'Zurücklegen', cls: 'ghost'}];
        case 'REVEAL':
          return [{act: 'skip', label: 'Weiter', first: true}].concat(g.reveal && g.reveal.card
            ? [{act: 'report', label: 'Melden', cls: 'ghost'}] : []);
        default:
          return [];
      }
    }
  };

  // ----- Party-Abend ------------------------------------------------------------------------

  /** Die Art der Frage je Stufe der Leiter (FinalBank.Kind). */
  const STEP_KINDS = {TRUE_FALSE: 'Richtig/Falsch', CHOICE: 'Auswahl', PICTURE: 'Bild', OPEN: 'Offen'};
  /** Farben der Modi auf dem Rad. */
  const MODE_COLORS = {'reihum': '#4cc9f0', 'wer-ist-das': '#f15bb5', 'wer-weiss-mehr': '#3ddc97',
    'wo-war-das': '#4f7cff', 'inkognito': '#9b5de5', 'zeitsprung': '#ff9f1c'};

  const joker = (g, id) => (g.jokers || []).find(j => j.id === id) || {name: id, text: ''};
  const unitName = (g, id) => {
    const s = SK.find(g.scores, id);
    return SK.esc(s ? s.name : '?');
  };
  const signed = n => (n > 0 ? '+' + n : n < 0 ? '−' + -n : '0');

  /** Der Joker einer Einheit in der Punkteliste: gehalten oder in dieser Runde gespielt. */
  const jokerTag = g => s => (s.played ? `<small>🃏 spielt ${SK.esc(joker(g, s.played).name)}</small>`
    : s.joker ? `<small>🃏 ${SK.esc(joker(g, s.joker).name)}</small>` : '');

  /** Wofür der Joker gespielt wird: der Gegner im Duell oder der Modus der Wunschrunde. */
  function target(g, s) {
    if (!s.target) return '';
    if (s.played === 'WISH') {
      const m = (g.modes || []).find(x => x && x.id === s.target);
      return ' · Wunsch: ' + SK.esc(m ? m.name : s.target);
    }
    return ' gegen ' + unitName(g, s.target);
  }

  function jokers(g) {
    const played = g.scores.filter(s => s.played);
    if (!played.length) return '';
    return '<ul class="jokers">' + played.map(s => `<li>${SK.chip(s)}<span><b>${SK.esc(joker(g, s.played).name)}</b>`
      + `${s.choosing ? ' · wählt noch …' : target(g, s)}<br><small>${SK.esc(joker(g, s.played).text)}</small></span></li>`).join('') + '</ul>';
  }

  /** Das Rad der Modi, das auf g.current landet. */
  function partyWheel(g) {
    const list = (g.modes || []).filter(Boolean);
    const seg = 360 / Math.max(1, list.length);
    const i = Math.max(0, list.findIndex(m => g.current && m.id === g.current.id));
    const to = 360 * 6 - (i * seg + seg / 2) + ((g.spin * 37) % 100 / 100 - 0.5) * seg * 0.6;
    const stops = list.map((m, n) => `${MODE_COLORS[m.id] || '#888'} ${n * seg}deg ${(n + 1) * seg}deg`).join(',');
    const labels = list.map((m, n) => `<span style="transform:rotate(${n * seg + seg / 2}deg)"><b>${SK.esc(m.name)}</b></span>`).join('');
    const delay = Math.max(0, g.wheelMs - g.left);
    return `<div class="wheel-box"><i class="pointer"></i><div class="wheel modes${g.paused ? ' stopped' : ''}" `
      + `style="--to:${to}deg;background:conic-gradient(${stops});animation-delay:-${delay}ms">${labels}</div></div>`
      + (g.current ? `<p class="landed${g.paused ? ' stopped' : ''}" style="animation-delay:${g.left}ms">${SK.esc(g.current.name)}</p>` : '');
  }

  function roundResult(g) {
    const rows = (g.lines || []).map(l => {
      const s = SK.find(g.scores, l.unit) || {id: l.unit, name: '?'};
      return {s: s, place: l.place, value: signed(l.points),
        extra: `<small>${SK.esc(l.score)}${l.notes.map(n => ' · ' + SK.esc(n)).join('')}</small>`};
    });
    const got = Object.keys(g.got || {}).map(id => `<li>${SK.chip(SK.find(g.scores, id) || {name: '?'})}`
      + `<span>bekommt den Joker <b>${SK.esc(joker(g, g.got[id]).name)}</b><br><small>${SK.esc(joker(g, g.got[id]).text)}</small></span></li>`).join('');
    return `<h2>Wertung${g.current ? ': ' + SK.esc(g.current.name) : ''}</h2>${ranked(rows)}`
      + (got ? `<h3>Neue Joker</h3><ul class="jokers">${got}</ul>` : '');
  }

  const RULES = {
    leiter: () => 'Reihum eine Frage je Stufe: richtig geht es eine Stufe hoch, falsch kostet erst einen Rettungsring, '
      + 'dann eine Stufe. Wer auf Stufe 10 richtig antwortet, ist oben.',
    jagd: f => `Alle antworten gleichzeitig: richtig ein Feld vor, die schnellste richtige Antwort zwei. `
      + `Wer zuerst Feld ${f.goal} erreicht, gewinnt.`,
    duell: (f, g) => `Beide tippen ihre Antwort. ${unitName(g, f.challenger)} darf mit einer Münze anzweifeln, `
      + `ob ${unitName(g, f.defender)} richtig lag. Wer zuerst ${f.target} Punkte hat und vorn liegt, gewinnt.`
  };

  function lineup(g) {
    const f = g.finale;
    const rows = f.order.map((id, n) => {
      const s = SK.find(g.scores, id);
      if (!s) return '';
      const what = f.kind === 'leiter' ? `${SK.count(s.ringsStart, 'Rettungsring', 'Rettungsringe')} ${'🛟'.repeat(s.ringsStart)}`
        : f.kind === 'jagd' ? `Startfeld ${s.posStart}`
          : id === f.challenger ? `Herausforderer · ${SK.count(s.coins, 'Münze', 'Münzen')}` : 'Verteidiger';
      return `<li><span class="pl">${n + 1}.</span>${SK.chip(s)}<span>${what}</span><b class="pt">${s.total} P.</b></li>`;
    }).join('');
    return `<h2 class="big">Finale: ${SK.FINALES[f.kind]}</h2><p class="rules">${RULES[f.kind](f, g)}</p>`
      + `<ol class="scores lineup">${rows}</ol>`;
  }

  /** Die Frage des Finales: Text, Bild, Auswahl mit Lösung und eigener Wahl, Antwort, Info. */
  function finaleQuestion(q, picked) {
    let h = `<p class="question">${SK.esc(q.text)}</p>`;
    if (q.image) {
      const src = (q.source === 'person' ? '/person/' : '/bild/') + encodeURIComponent(q.image);
      h = `<div class="qbody"><figure class="pic"><img src="${src}" alt="">`
        + `${q.credit ? `<figcaption>${SK.esc(q.credit)}</figcaption>` : ''}</figure><div class="qtext">${h}`;
    }
    if (q.options) {
      h += '<ol class="options">' + q.options.map((o, i) => {
        const cls = q.correct === undefined ? (i === picked ? 'picked' : '')
          : i === q.correct ? 'right' : i === picked ? 'wrong' : 'dim';
        return `<li class="${cls}">${SK.esc(o)}</li>`;
      }).join('') + '</ol>';
    } else if (q.answer !== undefined) {
      h += `<p class="answer">${SK.esc(q.answer)}</p>`;
    }
    if (q.info) h += `<p class="info">${SK.esc(q.info)}</p>`;
    return q.image ? h + '</div></div>' : h;
  }

  function ladderSide(g) {
    const f = g.finale;
    let rungs = '';
    const at = n => g.scores.filter(s => n > 10 ? s.top : !s.top && s.step === n)
      .map(s => `<span class="on${s.id === f.turn ? ' now' : ''}">${SK.avatar(s)}<small>${'🛟'.repeat(s.rings)}</small></span>`).join('');
    rungs += `<li class="peak"><span class="n">🏁</span><span class="k">oben</span>${at(11)}</li>`;
    for (let n = 10; n >= 1; n--) {
      rungs += `<li><span class="n">${n}</span><span class="k">${STEP_KINDS[f.kinds[n - 1]] || ''}</span>${at(n)}</li>`;
    }
    return `<aside class="side"><ol class="rungs">${rungs}</ol></aside>`;
  }

  function ladder(g) {
    const f = g.finale;
    const who = SK.find(g.scores, f.turn);
    let h = `<p class="turn">${turnChip(who)} ist dran${who ? ` · Stufe ${who.step}` : ''}`
      + `${g.phase === 'ASK' ? ' ' + SK.countdown(g.left, g.paused) : ''}</p>`;
    if (g.phase === 'ASK') h += SK.countdown(g.left, g.paused, g.answerMs);
    if (f.question) h += finaleQuestion(f.question, f.question.picked);
    if (g.phase === 'ASK' && f.question && !f.question.options) h += '<p class="dim">Laut antworten – dann aufdecken und werten.</p>';
    const v = f.verdict;
    if (g.phase === 'VERDICT' && v) {
      const name = unitName(g, v.unit);
      h += `<p class="verdict ${v.right ? 'good' : 'bad'}">${v.right ? '✓ Richtig' : '✗ Falsch'} · ${v.top ? name + ' ist oben!'
        : v.ring ? name + ' verliert einen Rettungsring' : v.to !== v.from ? `${name}: Stufe ${v.from} → ${v.to}` : `${name} bleibt auf Stufe ${v.to}`}</p>`;
    }
    return `<div class="split"><div class="main">${h}</div>${ladderSide(g)}</div>`;
  }

  function raceSide(g) {
    const f = g.finale;
    return '<aside class="side"><ol class="lanes">' + g.scores.slice().sort((a, b) => b.pos - a.pos).map(s =>
      `<li>${SK.chip(s)}<b>${s.pos}</b><div class="track"><i style="width:${100 * s.pos / f.goal}%;--c:${SK.color(s.color)}"></i></div></li>`).join('')
      + `</ol><p class="dim">Ziel: Feld ${f.goal}</p></aside>`;
  }

  function race(g) {
    const f = g.finale;
    const q = f.question || {};
    const replies = f.replies || [];
    let h = `<p class="turn">Frage ${f.number}${g.phase === 'RACE' ? ' ' + SK.countdown(g.left, g.paused) : ''}</p>`;
    if (g.phase === 'RACE') h += SK.countdown(g.left, g.paused, g.answerMs);
    h += finaleQuestion(q, -1);
    if (g.phase === 'RACE') {
      h += `<p class="locks"><b>${replies.filter(r => r.answered).length} von ${replies.length} haben geantwortet</b>`
        + replies.map(r => `<span class="lock${r.answered ? ' on' : ''}">${SK.chip(SK.find(g.scores, r.unit))}</span>`).join('') + '</p>';
      if (!q.options) h += '<p class="dim">Die Antwort am Handy eintippen.</p>';
    } else {
      h += '<ol class="replies">' + replies.map(r => {
        const said = r.answered ? (q.options ? q.options[r.choice] : r.text) : '–';
        return `<li>${SK.chip(SK.find(g.scores, r.unit))}<span>„${SK.esc(said)}“</span>`
          + `<b class="${r.right ? 'good' : 'bad'}">${r.right ? '✓' : '✗'}</b>${r.fastest ? '<b>⚡ am schnellsten</b>' : ''}`
          + `<small>${r.answered ? seconds(r.ms) + ' · ' : ''}Feld ${r.from} → ${r.to}</small></li>`;
      }).join('') + '</ol>';
    }
    return `<div class="split"><div class="main">${h}</div>${raceSide(g)}</div>`;
  }

  function duelist(g, id, role) {
    const f = g.finale;
    const s = SK.find(g.scores, id);
    if (!s) return '';
    const r = (f.replies || []).find(x => x.unit === id) || {};
    let said = '';
    if (g.phase === 'DUEL') said = r.answered ? '<p class="dim">hat geantwortet</p>' : '<p class="dim">tippt …</p>';
    else if (r.text !== undefined) {
      said = `<p class="said">„${SK.esc(r.text || '–')}“ ${r.right !== undefined
        ? `<b class="${r.right ? 'good' : 'bad'}">${r.right ? '✓' : '✗'}</b>` : ''}</p>`;
    } else said = '<p class="dim">Antwort verdeckt</p>';
    if (g.phase === 'SHOW') said += `<small>Punkte ${r.from} → ${r.to}</small>`;
    return `<div class="duelist panel">${SK.chip(s)}<small>${role}${id === f.challenger ? ' · ' + SK.count(s.coins, 'Münze', 'Münzen') : ''}</small>`
      + `<p class="pts">${s.duel}<small> / ${f.target}</small></p>${said}</div>`;
  }

  function duel(g) {
    const f = g.finale;
    const q = f.question || {};
    let h = `<p class="turn">Frage ${f.number}${g.phase !== 'SHOW' ? ' ' + SK.countdown(g.left, g.paused) : ''}</p>`;
    if (g.phase !== 'SHOW') h += SK.countdown(g.left, g.paused, g.answerMs);
    h += finaleQuestion(q, -1);
    if (g.phase === 'DOUBT') h += `<p class="hint">${unitName(g, f.challenger)} überlegt, ob ${unitName(g, f.defender)} richtig lag …</p>`;
    if (g.phase === 'SHOW') {
      h += `<p class="hint">${f.doubted ? 'Angezweifelt!' : f.coinless ? 'Keine Münze mehr zum Zweifeln.' : 'Nicht angezweifelt.'}</p>`;
    }
    return `<div class="split"><div class="main duel">${h}<div class="duelists">${duelist(g, f.challenger, 'Herausforderer')}`
      + `${duelist(g, f.defender, 'Verteidiger')}</div></div></div>`;
  }

  /**
   * Das Ende: Sieger, Plätze in der Reihenfolge nach dem Finale und die Auszeichnungen des Abends,
   * im Rückblick mit den Bilanzen.
   */
  function partyOver(g, st) {
    const f = g.finale || {};
    const value = s => f.kind === 'leiter' ? (s.top ? 'oben' : 'Stufe ' + s.step)
      : f.kind === 'jagd' ? 'Feld ' + s.pos : SK.count(s.duel, 'Punkt', 'Punkte');
    const rec = st.recap && st.game === g ? st.recap : {ms: Date.now() - g.startedAt};
    const entrants = (g.finalOrder || []).map((id, n) => {
      const s = SK.find(g.scores, id) || {id: id, name: '?'};
      const e = (rec.entrants || []).find(x => x.id === id)
        || Object.assign({}, s, {names: s.team ? (s.members || []).map(m => m.name) : [s.name]});
      return Object.assign({}, e, {place: n + 1, score: value(s)});
    });
    // Titel und Name in einer Zeile, damit alle Auszeichnungen Platz finden.
    const awards = (g.awards || []).map(a => ({title: a.title + ' · ' + (SK.find(g.scores, a.unit) || {name: '?'}).name, text: a.text}));
    return `<div class="ending"><h2 class="big">🏆 ${unitName(g, g.winner)} gewinnt den Party-Abend!</h2>`
      + (f.tieNote ? `<p class="best">${SK.esc(f.tieNote)}</p>` : '')
      + `${TV.recap(Object.assign({}, rec, {entrants: entrants, awards: awards}))}</div>`;
  }

  /** Die Runde läuft als eigener Modus (game.sub) mit dessen Bildschirm. */
  function partyRound(g, st) {
    const m = g.sub && TV.modes[g.sub.mode] || unknownMode;
    let note = '';
    if (g.phase === 'TIEBREAK') note = '<p class="message">Stechen! Ein Ort entscheidet, wer den Abend gewinnt.</p>';
    if (g.held) note = '<p class="message">Die Runde ist vorbei – weiter zur Wertung.</p>';
    return `<div class="round">${note}${g.sub ? m.render(g.sub, st) : ''}</div>`;
  }

  TV.modes.party = {
    status(g) {
      if (g.finale) return 'Finale: ' + SK.FINALES[g.finale.kind] + (g.phase === 'TIEBREAK' ? ' · Stechen' : '');
      let s = `Runde ${g.round}/${g.rounds}`;
      if (g.current && g.phase !== 'CHOOSE' && g.phase !== 'WHEEL') s += ' · ' + SK.esc(g.current.name);
      const m = g.sub && TV.modes[g.sub.mode];
      const more = m && m.status ? m.status(g.sub) : '';
      return s + (more ? ' · ' + more : '');
    },
    render(g, st) {
      const totals = () => TV.side(g, null, jokerTag(g));
      switch (g.phase) {
        case 'CHOOSE':
          return `<div class="split"><div class="main"><h2>Joker für Runde ${g.round}</h2>${jokers(g)}`
            + `<p class="dim">Wer einen Joker mit Wahl spielt, wählt am Handy. ${SK.countdown(g.left, g.paused)}</p>`
            + `${SK.countdown(g.left, g.paused, g.chooseMs)}</div>${totals()}</div>`;
        case 'WHEEL':
          return `<div class="split"><div class="main spin">${partyWheel(g)}`
            + `${g.wish ? '<p class="hint">Eine Wunschrunde!</p>' : ''}${jokers(g)}</div>${totals()}</div>`;
        case 'ROUND':
        case 'TIEBREAK':
          return partyRound(g, st);
        case 'RESULT':
          return `<div class="split"><div class="main scroll">${roundResult(g)}</div>${totals()}</div>`;
        case 'LADDER':
          return `<div class="split"><div class="main">${lineup(g)}</div></div>`;
        case 'ASK':
        case 'ANSWER':
        case 'VERDICT':
          return ladder(g);
        case 'RACE':
        case 'REVEAL':
          return race(g);
        case 'DUEL':
        case 'DOUBT':
        case 'SHOW':
          return duel(g);
        case 'OVER':
          return partyOver(g, st);
        default:
          return `<div class="split"><div class="main"></div>${totals()}</div>`;
      }
    },
    controls(g, st) {
      const f = g.finale || {};
      const q = f.question || {};
      const rate = () => rateBtns({rated: f.rated});
      const report = {act: 'report', label: 'Melden', cls: 'ghost'};
      const flip = id => {
        const r = (f.replies || []).find(x => x.unit === id);
        return r && r.answered && r.right !== undefined ? [{key: 'flip:' + id, act: 'flip', arg: {unit: id}, cls: 'ghost',
          label: `${unitName(g, id)}: ${r.right ? 'doch falsch' : 'doch richtig'}`}] : [];
      };
      switch (g.phase) {
        case 'CHOOSE':
          return [{act: 'skip', label: 'Zufällig wählen', first: true}];
        case 'WHEEL':
          return [{act: 'skip', label: 'Rad anhalten', first: true}];
        case 'ROUND':
        case 'TIEBREAK': {
          const m = g.sub && TV.modes[g.sub.mode];
          const list = m ? m.controls(g.sub, st) : [];
          // Eine gehaltene Runde (Listenkönig) beendet erst „skip“ mit der Wertung.
          return g.held ? [{act: 'skip', label: 'Zur Wertung', first: true}]
            .concat(list.map(c => Object.assign({}, c, {first: false}))) : list;
        }
        case 'RESULT':
          return [{act: 'skip', label: g.round < g.rounds ? 'Nächste Runde' : 'Zum Finale', first: true}];
        case 'LADDER':
          return [{act: 'skip', label: 'Finale starten', first: true}];
        case 'ASK':
          return (q.options ? [] : [{act: 'reveal', label: 'Aufdecken', first: true}]).concat(report);
        case 'ANSWER':
          return [{act: 'correct', label: '✓ Richtig', cls: 'good', first: true}, {act: 'wrong', label: '✗ Falsch', cls: 'bad'}]
            .concat(rate(), report);
        case 'VERDICT':
          return [{act: 'skip', label: 'Weiter', first: true}].concat(rate());
        case 'RACE':
        case 'DUEL':
          return [{act: 'skip', label: 'Auflösen', first: true}, report];
        case 'REVEAL':
          return [{act: 'skip', label: 'Weiter', first: true}]
            .concat(q.options ? [] : [].concat(...(f.replies || []).map(r => flip(r.unit))), rate());
        case 'DOUBT':
          return [{act: 'skip', label: 'Ohne Zweifel weiter', first: true}].concat(flip(f.challenger));
        case 'SHOW':
          return [{act: 'skip', label: 'Weiter', first: true}].concat(flip(f.challenger), f.doubted ? flip(f.defender) : [], rate());
        default:
          return [];
      }
    }
  };

  // ----- Start ------------------------------------------------------------------------------

  setState = SK.poll(v => '/api/state?k=' + encodeURIComponent(KEY) + '&v=' + v, st => {
    TV.state = st;
    render();
  });
})();
