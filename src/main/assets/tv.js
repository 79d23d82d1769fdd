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

  /** Die Kategorien des Wissensroulettes, in der Reihenfolge von Category.ALL. */
  TV.CATEGORIES = [
    {id: 'geo', name: 'Geografie', icon: '🌍', color: '#4cc9f0'},
    {id: 'ges', name: 'Geschichte', icon: '🏛️', color: '#c08552'},
    {id: 'kul', name: 'Kunst & Literatur', icon: '🎨', color: '#9b5de5'},
    {id: 'wis', name: 'Wissenschaft & Natur', icon: '🔬', color: '#3ddc97'},
    {id: 'spo', name: 'Sport & Freizeit', icon: '⚽', color: '#ff9f1c'},
    {id: 'unt', name: 'Unterhaltung', icon: '🎬', color: '#f15bb5'}
  ];
  TV.category = id => TV.CATEGORIES.find(c => c.id === id) || {id: id, name: id || '?', icon: '❓', color: '#888'};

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
  // Platz für die Übersicht (Teil 2): Decks, Statistik, Chronik und Rückmeldungen aus
  // GET /api/info?k=. Sie ersetzt diesen Eintrag; enter() kann dort die Daten holen.
  TV.screens.overview = {
    render: () => `<div class="screen"><header class="top"><h1>Übersicht</h1></header>
      <footer class="controls">${TV.btn({do: 'go', arg: 'home', label: 'Zurück', cls: 'ghost'})}</footer></div>`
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
    } else {
      controls.push(TV.pauseBtn(g));
    }
    controls.push({do: 'menu', label: 'Menü', cls: 'ghost'});
    return `<div class="screen game">
      <header class="top"><h1>${SK.esc(info ? info.name : g.mode)}</h1>
        <span class="dim">${m.status ? m.status(g) : ''}</span>
        ${g.paused ? '<span class="tag">⏸ Pause</span>' : ''}${TV.message(st)}</header>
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

  /** Das Ende: Sieger, dann der Rückblick des Spiels (beim Party-Abend nur fürs ganze Spiel). */
  TV.ending = function (g, st, empty) {
    const names = (g.winners || []).map(id => SK.find(g.scores, id)).filter(Boolean).map(s => SK.esc(s.name));
    const head = g.phase === 'EMPTY' ? SK.esc(empty)
      : names.length ? `🏆 ${names.join(' & ')} ${names.length > 1 ? 'gewinnen' : 'gewinnt'}!` : 'Spielende';
    const rec = st.recap && st.game === g ? st.recap : null;
    return `<div class="ending"><h2 class="big">${head}</h2>${rec ? TV.recap(rec) : TV.side(g)}</div>`;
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
    const seg = 360 / TV.CATEGORIES.length;
    const i = Math.max(0, TV.CATEGORIES.findIndex(c => c.id === g.category));
    const to = 360 * 6 - (i * seg + seg / 2) + (g.spin * 37 % 40 - 20);
    const stops = TV.CATEGORIES.map((c, n) => `${c.color} ${n * seg}deg ${(n + 1) * seg}deg`).join(',');
    const labels = TV.CATEGORIES.map((c, n) =>
      `<span style="transform:rotate(${n * seg + seg / 2}deg)"><b>${c.icon}</b></span>`).join('');
    return `<div class="wheel-box"><i class="pointer"></i><div class="wheel${g.paused ? ' stopped' : ''}" `
      + `style="--to:${to}deg;background:conic-gradient(${stops});animation-delay:-${Math.max(0, SPIN_MS - g.left)}ms">`
      + `${labels}</div></div>`;
  }

  TV.categoryTag = id => {
    const c = TV.category(id);
    return `<span class="cat" style="--c:${c.color}">${c.icon} ${SK.esc(c.name)}</span>`;
  };

  /** Richtige Antworten je Kategorie in einer Zeile der Punkteliste. */
  function pips(s) {
    return '<span class="pips">' + (s.categories || []).map(c =>
      `<i style="--c:${TV.category(c.id).color}" class="${c.correct ? 'got' : ''}">${c.asked ? c.correct : ''}</i>`).join('') + '</span>';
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

  // ----- Start ------------------------------------------------------------------------------

  setState = SK.poll(v => '/api/state?k=' + encodeURIComponent(KEY) + '&v=' + v, st => {
    TV.state = st;
    render();
  });
})();
