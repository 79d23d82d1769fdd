/*
 * Schlaukopf – das Handy: beitreten, den Stand lange abfragen und den eigenen Teil jedes Modus
 * spielen. Jede Aktion geht als POST /api/action {id, action, …}; jedes `why` wird gezeigt.
 */
(function () {
  'use strict';

  const $ = (id) => document.getElementById(id);
  const esc = SK.esc;

  const MODES = {reihum: 'Wissensroulette', 'wer-ist-das': 'Schnappschuss', 'wer-weiss-mehr': 'Listenkönig',
    'wo-war-das': 'Punktlandung', inkognito: 'Inkognito', zeitsprung: 'Zeitsprung', party: 'Party-Abend'};
  const KINDS = {RIGHT: 'zählt', WRONG: 'falsch', TWICE: 'schon genannt', PASS: 'gepasst', TIME: 'Zeit um'};
  const ICONS = {crown: '👑', star: '⭐', trend: '📈', shield: '🛡️', eye: '👁️', ladder: '🪜', bolt: '⚡'};

  // ----- Wer ich bin ------------------------------------------------------------------

  const load = (key) => { try { return localStorage.getItem(key); } catch (e) { return null; } };
  const store = (key, value) => { try { localStorage.setItem(key, value); } catch (e) { /* privates Fenster */ } };

  /** Die eigene Kennung bleibt auf dem Handy; mit ihr erkennt der Raum einen wieder. */
  let id = load('schlaukopf.id');
  const newId = () => {
    id = 'h' + Date.now().toString(36) + Math.random().toString(36).slice(2, 10);
    store('schlaukopf.id', id);
  };
  if (!/^[A-Za-z0-9_-]{8,64}$/.test(id || '')) newId();
  let profile = null;
  try { profile = JSON.parse(load('schlaukopf.profil') || 'null'); } catch (e) { profile = null; }

  let state = window.SK_INITIAL || {players: [], game: null};
  /** SK_INITIAL kennt mich noch nicht; erst die Abfragen mit meiner Kennung. */
  let fromServer = false;
  /** Ein wiederkehrendes Handy tritt einmal von selbst mit seinem Profil bei. */
  let rejoining = false, rejoined = false;
  let avatar = profile ? profile.avatar : SK.AVATARS[Math.floor(Math.random() * SK.AVATARS.length)];
  let color = profile ? profile.color : -1;
  /** Was die Ansicht neben dem HTML braucht: Eingabefeld, Karte, der Teil darunter. */
  let out = {};
  let typeKey = null;

  const update = SK.poll((v) => `/api/state?id=${encodeURIComponent(id)}&v=${v}`, (s) => {
    if (s.removed && !fromServer) {
      // Neu geöffnet (QR-Code neu gescannt), aber entfernt: Kennung und Profil vergessen, neu beitreten.
      newId();
      store('schlaukopf.profil', 'null');
      profile = null;
      color = -1;
      s.removed = false;
    }
    state = s;
    fromServer = true;
    if (s.me) {
      profile = {name: s.me.name, avatar: s.me.avatar, color: s.me.color};
      store('schlaukopf.profil', JSON.stringify(profile));
    } else if (!s.removed && profile && !rejoined) {
      rejoined = rejoining = true;
      join(profile);
    }
    render();
  }, 0);

  async function join(p) {
    $('go').disabled = true;
    let res;
    try {
      res = await SK.post('/api/join', {id: id, name: p.name, avatar: p.avatar, color: p.color});
    } catch (e) {
      res = {ok: false, why: 'Keine Verbindung zum Fernseher'};
    }
    $('go').disabled = false;
    rejoining = false;
    $('joinWhy').textContent = res.ok ? '' : (res.why || '');
    update(res);
    render();
  }

  /** Eine Aktion im Spiel; das `why` einer Absage erscheint als Meldung. */
  async function act(action, data) {
    let res;
    try {
      res = await SK.post('/api/action', Object.assign({id: id, action: action}, data || {}));
    } catch (e) {
      SK.toast('Keine Verbindung zum Fernseher');
      return false;
    }
    if (res.why) SK.toast(res.why);
    update(res);
    return !!res.ok;
  }

  // ----- Bausteine --------------------------------------------------------------------

  const btn = (label, action, arg, cls, off) => `<button class="${cls || ''}" data-act="${action}"`
    + ` data-arg="${esc(JSON.stringify(arg || {}))}"${off ? ' disabled' : ''}>${esc(label)}</button>`;
  const me = () => state.me || {};
  const nameOf = (s) => (s ? s.name : '?');
  const signed = (n) => (n > 0 ? '+' + n : n < 0 ? '−' + (-n) : '0');
  const year = (y) => (y < 0 ? (-y) + ' v. Chr.' : String(y));
  const km = (k) => (k < 10 ? k.toFixed(1).replace('.', ',') : Math.round(k).toLocaleString('de-DE')) + ' km';

  /** Der Eintrag einer Liste, zu dem ich gehöre: ich selbst oder mein Team. */
  function mineIn(list) {
    const my = me().id;
    return (list || []).filter((s) => s.id === my || (s.members || []).some((m) => m.id === my))[0] || null;
  }

  const clock = (g) => (g.left > 0 ? SK.countdown(g.left, g.paused) : '');
  const pause = (g) => (g.paused ? '<p class="pause">⏸ Pause</p>' : '');
  const verdict = (right, points) => `<p class="big ${right ? 'good' : 'bad'}">${right ? 'Richtig!' : 'Falsch!'}`
    + (points !== undefined ? ' ' + signed(points) : '') + '</p>';

  /** Die Punkteliste; steht ein Rückblick da, zeigt der die Plätze. */
  function board(g, opts) {
    if (state.recap) return '';
    const mine = mineIn(g.scores);
    return `<div class="sc">${SK.scores(g.scores, Object.assign({mark: mine ? mine.id : null}, opts))}</div>`;
  }

  function turnLine(s) {
    if (!s) return '';
    if (mineIn([s])) return `<p class="big">${s.team ? 'Ihr seid dran!' : 'Du bist dran!'}</p>`;
    return `<div class="line">${SK.chip(s)}<span>ist dran</span></div>`;
  }

  function winners(g, ids) {
    ids = ids || g.winners || [];
    if (!ids.length) return '';
    const mine = mineIn(g.scores);
    if (mine && ids.indexOf(mine.id) >= 0) {
      return `<p class="big good">🏆 ${mine.team ? 'Ihr habt gewonnen!' : 'Du hast gewonnen!'}</p>`;
    }
    return `<p class="big">🏆 ${ids.map((w) => esc(nameOf(SK.find(g.scores, w)))).join(' & ')}`
      + ` ${ids.length > 1 ? 'gewinnen' : 'gewinnt'}!</p>`;
  }

  function question(q) {
    let h = `<div class="q">${esc(q.text)}</div>`;
    if (q.image) h += `<img class="pic" src="/bild/${encodeURIComponent(q.image)}" alt="">`;
    if (q.answer !== undefined) {
      h += `<div class="ans">${esc(q.answer)}</div>`;
      if (q.info) h += `<p class="note">${esc(q.info)}</p>`;
      if (q.credit) h += `<p class="note"><small>Bild: ${esc(q.credit)}</small></p>`;
    }
    return h;
  }

  /** Wer gebuzzert hat und wer knapp dahinter war. */
  function buzzLine(g) {
    let h = '';
    const b = g.buzz;
    if (b && g.phase === 'BUZZED') {
      h += (b.me ? '<p class="big good">Du bist dran – sag die Lösung laut!</p>'
        : `<p class="big">${esc(b.name)} ${b.mine ? 'antwortet für euch' : 'hat gebuzzert'}</p>`) + clock(g);
    } else if (b && (g.phase === 'ANSWER' || g.phase === 'RESULT')) {
      h += `<p class="note">${b.me ? 'Du hast' : esc(b.name) + ' hat'} gebuzzert</p>`;
    }
    if (g.close) {
      h += `<p class="note">${g.closeMe ? 'Knapp! Du warst ' + esc(g.closeGap) + ' zu spät.'
        : esc(g.close) + ' war nur ' + esc(g.closeGap) + ' langsamer.'}</p>`;
    }
    return h;
  }

  const buzzer = (g) => btn('BUZZ!', 'buzz', {}, 'buzzer', !g.canBuzz);

  // ----- Die Modi ---------------------------------------------------------------------

  const VIEWS = {};

  VIEWS.reihum = (g) => {
    const q = g.question;
    let h = '';
    if (g.phase === 'OVER' || g.phase === 'EMPTY') {
      if (g.phase === 'EMPTY') h += '<p class="big">Die Fragen sind aufgebraucht.</p>';
      h += winners(g);
    } else {
      h += `<p class="note">Runde ${g.round}${g.pictureRound ? ' · Bildrunde' : ''}`
        + `${g.category ? ' · ' + esc(SK.category(g.category).name) : ''}</p>${turnLine(SK.find(g.scores, g.turn))}`;
      if (g.phase === 'SPIN') h += `<p>Das Rad dreht sich … ${clock(g)}</p>`;
      if (q) h += question(q);
      if (g.phase === 'QUESTION') h += `<p class="note">${q ? 'Antworte laut – der Quizmaster wertet.' : 'Die Frage ist unterwegs …'}</p>${clock(g)}`;
      if (g.phase === 'ANSWER' && g.timeUp) h += '<p class="bad">Die Zeit ist um.</p>';
      if (g.phase === 'RESULT' && g.last) h += verdict(g.last.right);
    }
    out.after += board(g);
    return h;
  };

  VIEWS['wer-ist-das'] = (g) => {
    const p = g.person || {};
    let h = `<p class="note">Foto ${g.number}</p>`;
    if (g.phase === 'COUNTDOWN') h += `<p>Gleich kommt das Foto … ${clock(g)}</p>`;
    if (g.phase === 'SHOW') h += '<p>Wer ist das? Schau auf den Fernseher und buzzere!</p>';
    h += buzzLine(g);
    if (p.name) h += `<div class="ans">${esc(p.name)}</div>${p.info ? `<p class="note">${esc(p.info)}</p>` : ''}`;
    if (g.phase === 'RESULT' && g.last) h += verdict(g.last.right);
    if (g.phase === 'EMPTY') h += '<p class="big">Die Fotos sind aufgebraucht.</p>';
    if (g.phase === 'OVER' || g.phase === 'EMPTY') h += winners(g);
    else if (g.phase !== 'ANSWER' && g.phase !== 'RESULT') h += buzzer(g);
    out.after += board(g);
    return h;
  };

  VIEWS.inkognito = (g) => {
    const r = g.riddle || {};
    let h = `<p class="note">Rätsel ${g.number}${g.rounds ? ' von ' + g.rounds : ''}</p>`;
    if (g.phase === 'INTRO') h += `<p>Gleich kommt der erste Hinweis … ${clock(g)}</p>`;
    if (g.phase === 'CLUES') {
      h += `<div class="worth">${SK.count(g.worth, 'Punkt', 'Punkte')}</div>`
        + `<p class="note">Hinweis ${g.shown} von ${g.clues} – schau auf den Fernseher</p>`;
    }
    if (g.phase === 'BUZZED' || g.phase === 'ANSWER') h += `<p class="note">Gebuzzert bei Hinweis ${g.shown}</p>`;
    h += buzzLine(g);
    if (r.name) {
      h += `<div class="ans">${esc(r.name)}</div>`;
      if (r.also && r.also.length) h += `<p class="note">Auch richtig: ${r.also.map(esc).join(', ')}</p>`;
      if (r.info) h += `<p class="note">${esc(r.info)}</p>`;
    }
    if (g.phase === 'RESULT') {
      h += g.nobody ? '<p class="big">Niemand hat es erraten.</p>' : g.last ? verdict(g.last.right, g.last.points) : '';
    }
    if (g.phase === 'EMPTY') h += '<p class="big">Die Rätsel sind aufgebraucht.</p>';
    if (g.phase === 'OVER' || g.phase === 'EMPTY') h += winners(g);
    else if (g.phase !== 'ANSWER' && g.phase !== 'RESULT') h += buzzer(g);
    out.after += board(g);
    return h;
  };

  VIEWS['wer-weiss-mehr'] = (g) => {
    const t = g.topic || {};
    let h = g.topics > 1 ? `<p class="note">Thema ${g.topicNo} von ${g.topics}</p>` : '';
    if (t.title) {
      h += `<h2>${esc(t.title)}</h2>${t.context ? `<p>${esc(t.context)}</p>` : ''}`
        + `${t.hint ? `<p class="note">${esc(t.hint)}</p>` : ''}<p class="note">${g.found} von ${t.count} gefunden</p>`;
    }
    if (g.phase === 'INTRO') h += `<p>Gleich geht's los … ${clock(g)}</p>`;
    if (g.phase === 'TURN') {
      const turn = SK.find(g.scores, g.turn);
      if (g.myTurn) {
        h += `<p class="big">Du bist dran! ${clock(g)}</p>`;
        out.type = {key: 'wwm:' + t.id, alt: {label: 'Passen', action: 'pass'}};
      } else if (g.ourTurn) {
        h += `<p class="big">${esc(g.typingName)} tippt für euch</p>${clock(g)}`;
      } else {
        h += turnLine(turn) + (turn && turn.team ? `<p class="note">${esc(g.typingName)} tippt</p>` : '') + clock(g);
      }
    }
    if (g.phase === 'DECIDE') h += '<p class="big">Entschieden! Gleich kommt die Auflösung.</p>';
    if (g.phase === 'REVEAL') h += `<p class="big">Auflösung</p>${t.info ? `<p class="note">${esc(t.info)}</p>` : ''}`;
    // Nach dem letzten Thema gewinnt, wer Platz 1 hat (bei mehreren Themen in der Gesamtwertung).
    if (g.phase === 'REVEAL' && g.topicNo >= g.topics) {
      h += winners(g, g.scores.filter((s) => (g.topics > 1 ? s.totalPlace : s.place) === 1).map((s) => s.id));
    }
    if (g.phase === 'EMPTY') h += '<p class="big">Die Themen sind aufgebraucht.</p>';
    const a = (g.log || [])[(g.log || []).length - 1];
    if (a) {
      h += `<p>${esc(a.name)}: ${a.text ? '„' + esc(a.text) + '“ – ' : ''}`
        + `<b class="${a.kind === 'RIGHT' ? 'good' : 'bad'}">${KINDS[a.kind] || ''}</b></p>`;
    }
    const item = (text, by, miss) => `<li class="${miss ? 'miss' : ''}"`
      + `${by ? ` style="--c:${SK.color(by.color)}"` : ''}>${esc(text)}</li>`;
    const items = (g.items || []).filter((it) => it.name)
      .map((it) => item(it.name, it.by && SK.find(g.scores, it.by), !it.found))
      .concat((g.extras || []).map((x) => item(x.name + ' (extra)', SK.find(g.scores, x.by))));
    if (items.length) out.after += `<ul class="items">${items.join('')}</ul>`;
    out.after += board(g, {field: g.topics > 1 ? 'totalFound' : 'found',
      extra: (s) => (s.out ? '<small class="bad">raus</small>' : '')});
    return h;
  };

  VIEWS['wo-war-das'] = (g) => {
    const q = g.question || {};
    let h = `<p class="note">Ort ${g.round} von ${g.rounds}</p>`;
    if (q.text) h += `<div class="q">${esc(q.text)}</div>`;
    if (q.country) h += '<p class="note">Irgendwo im Land zählt als Treffer.</p>';
    if (g.phase === 'INTRO') h += `<p>Gleich geht's los … ${clock(g)}</p>`;
    // Im Party-Abend schaut zu, wer in dieser Runde nicht mitspielt: ohne Tipp und Festlegen.
    const watching = g.inParty === false;
    if (g.phase === 'GUESS' && !watching) {
      h += g.mine && g.mine.locked
        ? `<p class="big">Festgelegt!</p><p class="note">${g.locked.length} von ${g.expected} sind fertig. ${clock(g)}</p>`
        : `<p>Tippe auf die Karte, wo es ist, und leg dich fest. ${clock(g)}</p>`;
    }
    if (g.phase === 'REVEAL') {
      h += `<div class="ans">${esc(q.answer)}</div>${q.info ? `<p class="note">${esc(q.info)}</p>` : ''}`;
      const t = (g.tips || []).filter((x) => x.player === me().id)[0];
      h += t ? `<p class="big">${km(t.km)} daneben · ${SK.count(t.points, 'Punkt', 'Punkte')}</p>`
        : '<p class="note">Kein Tipp abgegeben.</p>';
    }
    if (g.phase === 'EMPTY') h += '<p class="big">Die Orte sind aufgebraucht.</p>';
    if (g.phase === 'OVER' || g.phase === 'EMPTY') {
      h += winners(g);
      if (g.best) h += `<p class="note">Bester Tipp: ${esc(g.best.name)}, ${km(g.best.km)} daneben bei „${esc(g.best.text)}“</p>`;
    } else if (q.id && !watching) {
      out.map = g;
    }
    out.after += board(g);
    return h;
  };

  /** Der Zeitstrahl, früh oben; beim eigenen Einsortieren mit Lücken zum Antippen. */
  function timeline(g, gaps) {
    const tl = g.timeline || [];
    const r = g.phase === 'REVEAL' && g.reveal;
    const card = (c, cls) => `<div class="card ${cls || ''}">${c.year !== undefined ? `<b>${year(c.year)}</b>` : ''}${esc(c.text)}</div>`;
    let h = '<div class="cards">';
    for (let i = 0; i <= tl.length; i++) {
      if (g.phase === 'PLACE' && g.pick && i === g.slot) h += card(g.pick, 'now');
      else if (gaps) h += btn('hier einordnen', 'move', {slot: i}, 'gap');
      if (r && !r.right && r.card && i === r.slot) h += card(r.card, 'wrong');
      if (i < tl.length) h += card(tl[i], r && r.right && r.card && r.card.id === tl[i].id ? 'right' : '');
    }
    return h + '</div>';
  }

  VIEWS.zeitsprung = (g) => {
    const turn = SK.find(g.scores, g.turn);
    let h = `<p class="note">Noch ${SK.count((g.pile || []).length, 'Karte', 'Karten')} im Stapel</p>`;
    if (g.phase === 'INTRO') h += `<p>Gleich geht's los … ${clock(g)}</p>`;
    if (g.phase === 'PICK' || g.phase === 'PLACE') h += turnLine(turn) + clock(g);
    if (g.myTurn && g.phase === 'PICK') {
      h += '<p>Nimm eine Karte vom Stapel:</p><div class="cards">'
        + g.pile.map((c) => btn(c.text, 'pick', {card: c.id}, 'card')).join('') + '</div>';
    } else if (g.myTurn && g.phase === 'PLACE') {
      h += '<p>Wohin gehört die Karte? Früher steht oben.</p>'
        + `<div class="row">${btn('▲ früher', 'move', {dir: -1}, 'ghost')}${btn('später ▼', 'move', {dir: 1}, 'ghost')}</div>`
        + `<div class="row">${btn('Einordnen', 'place', {}, 'good')}${btn('Zurücklegen', 'unpick', {}, 'ghost')}</div>`;
    } else if (!g.myTurn && g.phase === 'PLACE' && g.pick) {
      h += `<p class="note">${esc(nameOf(turn))} sortiert ein: „${esc(g.pick.text)}“</p>`;
    }
    if (g.phase === 'REVEAL' && g.reveal) {
      const r = g.reveal;
      h += `<p class="big ${r.right ? 'good' : 'bad'}">${r.kind === 'RIGHT' ? 'Richtig eingeordnet!'
        : r.kind === 'WRONG' ? 'Falsch eingeordnet!' : 'Die Zeit ist um!'}</p>`;
      if (r.card) h += `<p>„${esc(r.card.text)}“ war <b>${year(r.card.year)}</b>.</p>`;
    }
    if (g.phase === 'OVER') h += g.draw ? '<p class="big">Unentschieden – der Stapel ist leer!</p>' : winners(g);
    h += timeline(g, g.myTurn && g.phase === 'PLACE');
    out.after += board(g, {field: 'right', unit: 'richtig',
      extra: (s) => (s.out ? '<small class="bad">raus</small>' : '')});
    return h;
  };

  // ----- Party-Abend ------------------------------------------------------------------

  function jokerLine(g, u) {
    const j = (key) => g.jokers.filter((x) => x.id === key)[0] || {name: key, text: ''};
    if (u.played) {
      const t = u.target ? SK.find(g.scores, u.target) || g.modes.filter((m) => m && m.id === u.target)[0] : null;
      return `<p class="panel">🃏 Dein Joker in dieser Runde: <b>${esc(j(u.played).name)}</b>`
        + `${t ? ' – ' + esc(t.name) : ''}<br><small>${esc(j(u.played).text)}</small></p>`;
    }
    if (u.joker) {
      return `<p class="panel">🃏 Dein Joker: <b>${esc(j(u.joker).name)}</b> – er gilt in der nächsten Runde.`
        + `<br><small>${esc(j(u.joker).text)}</small></p>`;
    }
    return '';
  }

  function results(g) {
    const j = (key) => g.jokers.filter((x) => x.id === key)[0] || {name: key, text: ''};
    let h = `<h2>Wertung der Runde${g.current ? ': ' + esc(g.current.name) : ''}</h2><ol class="scores">`;
    g.lines.forEach((l) => {
      h += `<li class="${l.unit === g.me ? 'mark' : ''}"><span class="pl">${l.place}.</span>`
        + `<span>${SK.chip(SK.find(g.scores, l.unit))}${l.score ? ` <small>${esc(l.score)}</small>` : ''}`
        + `${l.notes.map((n) => `<br><small>${esc(n)}</small>`).join('')}</span><b class="pt">${signed(l.points)}</b></li>`;
    });
    h += '</ol>';
    Object.keys(g.got || {}).forEach((unit) => {
      const joker = j(g.got[unit]);
      h += unit === g.me
        ? `<p class="panel">🃏 Du bekommst den Joker <b>${esc(joker.name)}</b>!<br><small>${esc(joker.text)}</small></p>`
        : `<div class="line">${SK.chip(SK.find(g.scores, unit))}<span>bekommt den Joker ${esc(joker.name)}</span></div>`;
    });
    return h;
  }

  function lineup(g) {
    const f = g.finale;
    const rules = {
      leiter: 'Reihum eine Frage je Stufe: richtig eine Stufe hoch, falsch kostet erst einen Rettungsring, dann eine Stufe. Wer oben richtig antwortet, gewinnt.',
      jagd: `Alle antworten gleichzeitig: richtig ein Feld vor, die schnellste richtige Antwort zwei. Wer zuerst Feld ${f.goal} erreicht, gewinnt.`,
      duell: `Beide tippen ihre Antwort, ${esc(nameOf(SK.find(g.scores, f.challenger)))} darf mit einer Münze zweifeln. Wer zuerst ${f.target} Punkte hat und vorn liegt, gewinnt.`
    };
    return `<p class="big">Finale: ${SK.FINALES[f.kind]}</p><p>${rules[f.kind]}</p>`
      + '<p class="note">Gleich startet der Quizmaster das Finale.</p>';
  }

  /** Antwortknöpfe für Richtig/Falsch und Auswahl; nach der Auflösung mit der Lösung markiert. */
  function options(q, open, picked) {
    return q.options.map((o, i) => {
      let cls = 'wide opt';
      if (q.correct !== undefined) cls += i === q.correct ? ' right' : i === picked ? ' wrong' : ' ghost';
      else if (i !== picked && picked >= 0) cls += ' ghost';
      return btn(o, 'answer', {choice: i}, cls, !open);
    }).join('');
  }

  function ladder(g) {
    const f = g.finale, q = f.question, turn = SK.find(g.scores, f.turn);
    let h = turnLine(turn);
    if (turn) h += `<p class="note">Stufe ${turn.step} von 10</p>`;
    if (q) {
      h += `<div class="q">${esc(q.text)}</div>`;
      if (q.image) h += `<img class="pic" src="/bild/${encodeURIComponent(q.image)}" alt="">`;
      if (q.options) h += options(q, f.mine && g.phase === 'ASK', q.picked);
      else if (g.phase === 'ASK' && f.mine) h += '<p class="note">Antworte laut – der Quizmaster wertet.</p>';
      if (q.answer !== undefined && !q.options) h += `<div class="ans">${esc(q.answer)}</div>`;
      if (q.info) h += `<p class="note">${esc(q.info)}</p>`;
    }
    if (g.phase === 'ASK') h += clock(g);
    if (g.phase === 'ANSWER') h += '<p class="note">Der Quizmaster wertet …</p>';
    const v = f.verdict;
    if (g.phase === 'VERDICT' && v) {
      const who = esc(nameOf(SK.find(g.scores, v.unit)));
      h += verdict(v.right) + `<p>${v.top ? who + ' ist oben angekommen!'
        : v.ring ? who + ' verliert einen Rettungsring.'
          : v.to !== v.from ? `${who}: Stufe ${v.from} → ${v.to}` : `${who} bleibt auf Stufe ${v.to}.`}</p>`;
    }
    return h;
  }

  function race(g) {
    const f = g.finale, q = f.question || {};
    const replies = f.replies || [];
    const mine = replies.filter((r) => r.unit === g.me)[0];
    let h = `<p class="note">Frage ${f.number}</p><div class="q">${esc(q.text)}</div>`;
    if (g.phase === 'RACE') {
      if (mine && mine.answered) {
        h += `<p class="big">Abgegeben: „${esc(q.options ? q.options[mine.choice] : mine.text)}“</p>`;
      } else if (mine) {
        if (q.options) h += options(q, true, -1);
        else out.type = {key: 'jagd:' + q.id};
      }
      h += clock(g) + `<p class="note">${replies.filter((r) => r.answered).length} von ${replies.length} haben geantwortet</p>`;
    } else {
      if (q.options) h += options(q, false, mine ? mine.choice : -1);
      else h += `<div class="ans">${esc(q.answer)}</div>`;
      if (q.info) h += `<p class="note">${esc(q.info)}</p>`;
      replies.forEach((r) => {
        const said = r.answered ? (q.options ? q.options[r.choice] : r.text) : '–';
        h += `<div class="line">${SK.chip(SK.find(g.scores, r.unit))}<span>„${esc(said)}“</span>`
          + `<b class="${r.right ? 'good' : 'bad'}">${r.right ? '✓' : '✗'}</b>${r.fastest ? '⚡' : ''}`
          + `<small>Feld ${r.from} → ${r.to}</small></div>`;
      });
    }
    return h;
  }

  function duel(g) {
    const f = g.finale, q = f.question || {};
    const replies = f.replies || [];
    const mine = replies.filter((r) => r.unit === g.me)[0];
    const defender = esc(nameOf(SK.find(g.scores, f.defender)));
    let h = `<p class="note">Frage ${f.number}</p><div class="q">${esc(q.text)}</div>`;
    if (g.phase === 'DUEL') {
      if (mine && mine.answered) h += `<p class="big">Abgegeben: „${esc(mine.text)}“</p>`;
      else if (mine) out.type = {key: 'duell:' + q.id};
      return h + clock(g);
    }
    h += `<div class="ans">${esc(q.answer)}</div>`;
    replies.forEach((r) => {
      if (r.text === undefined) return;
      h += `<div class="line">${SK.chip(SK.find(g.scores, r.unit))}<span>„${esc(r.text || '–')}“</span>`
        + `${r.right !== undefined ? `<b class="${r.right ? 'good' : 'bad'}">${r.right ? '✓' : '✗'}</b>` : ''}`
        + `${g.phase === 'SHOW' ? `<small>Punkte ${r.from} → ${r.to}</small>` : ''}</div>`;
    });
    if (g.phase === 'DOUBT') {
      if (g.me === f.challenger) {
        h += `<p class="big">Zweifelst du die Antwort von ${defender} an?</p>`
          + `<div class="row">${btn('Ja, zweifeln (1 Münze)', 'doubt', {coin: true}, 'bad')}${btn('Nein', 'doubt', {coin: false}, 'ghost')}</div>`;
      } else {
        h += `<p>${esc(nameOf(SK.find(g.scores, f.challenger)))} überlegt, ob ${defender} geblufft hat …</p>`;
      }
      h += clock(g);
    }
    if (g.phase === 'SHOW') {
      h += `<p class="big">${f.doubted ? 'Angezweifelt!' : f.coinless ? 'Keine Münze mehr zum Zweifeln.' : 'Nicht angezweifelt.'}</p>`;
    }
    return h;
  }

  function partyOver(g) {
    const w = SK.find(g.scores, g.winner);
    let h = w && w.id === g.me ? `<p class="big good">🏆 ${w.team ? 'Ihr habt' : 'Du hast'} den Party-Abend gewonnen!</p>`
      : `<p class="big">🏆 ${esc(nameOf(w))} gewinnt den Party-Abend!</p>`;
    if (g.finale && g.finale.tieNote) h += `<p class="note">${esc(g.finale.tieNote)}</p>`;
    h += `<ol class="plain">${g.finalOrder.map((u) => `<li>${SK.chip(SK.find(g.scores, u))}</li>`).join('')}</ol>`;
    if (g.awards.length) {
      h += '<h3>Auszeichnungen</h3>' + g.awards.map((a) => `<div class="line">${ICONS[a.icon] || '🏅'}`
        + `<b>${esc(a.title)}</b>${SK.chip(SK.find(g.scores, a.unit))}<small>${esc(a.text)}</small></div>`).join('');
    }
    return h;
  }

  VIEWS.party = (g) => {
    const mine = SK.find(g.scores, g.me);
    let h = g.inParty ? '' : '<p class="note">Du spielst beim Party-Abend nicht mit und schaust zu.</p>';
    if (!g.finale) {
      const shown = g.current && g.phase !== 'CHOOSE' && g.phase !== 'WHEEL';
      h += `<p class="note">Runde ${g.round} von ${g.rounds}${shown ? ' · ' + esc(g.current.name) : ''}`
        + `${g.progress ? ' · ' + esc(g.progress) : ''}</p>`;
      if (mine && g.phase !== 'RESULT') h += jokerLine(g, mine);
    }
    const p = g.phase;
    if (p === 'CHOOSE') {
      if (g.options) {
        h += `<p class="big">${mine.played === 'WISH' ? 'Welcher Modus soll drankommen?' : 'Wen forderst du zum Duell?'}</p>`
          + g.options.map((o) => btn(o.name, 'choose', {target: o.id}, 'wide')).join('');
      } else {
        h += `<p>Warten auf die Joker-Wahl von ${g.scores.filter((s) => s.choosing).map((s) => esc(s.name)).join(', ')} …</p>`;
      }
      h += clock(g);
    }
    if (p === 'WHEEL') h += `<p class="big">Das Rad dreht sich …</p>${g.wish ? '<p class="note">Eine Wunschrunde!</p>' : ''}`;
    if (p === 'ROUND' || p === 'TIEBREAK') {
      if (p === 'TIEBREAK') h += '<p class="big">Stechen!</p><p class="note">Ein Ort entscheidet, wer den Abend gewinnt.</p>';
      if (g.held) h += '<p class="big">Die Runde ist vorbei – gleich kommt die Wertung.</p>';
      if (g.sub) {
        if (g.inParty && !g.sub.inParty) h += '<p class="note">In dieser Runde schaust du zu.</p>';
        h += pause(g.sub) + (VIEWS[g.sub.mode] ? VIEWS[g.sub.mode](g.sub) : '');
      }
    }
    if (p === 'RESULT') h += results(g);
    if (p === 'LADDER') h += lineup(g);
    if (p === 'ASK' || p === 'ANSWER' || p === 'VERDICT') h += ladder(g);
    if (p === 'RACE' || p === 'REVEAL') h += race(g);
    if (p === 'DUEL' || p === 'DOUBT' || p === 'SHOW') h += duel(g);
    if (p === 'OVER') h += partyOver(g);

    const f = g.finale;
    const extra = !f ? null : f.kind === 'leiter'
      ? (s) => `<small>${s.top ? '✓ oben' : '🛟'.repeat(s.rings)}</small>`
      : f.kind === 'duell' ? (s) => `<small>${SK.count(s.coins, 'Münze', 'Münzen')}</small>` : null;
    if (!state.recap) out.after += `<h3>${f ? 'Finale' : 'Gesamtstand'}</h3>`
      + SK.scores(g.scores, {mark: g.me, extra: extra,
        field: !f ? 'total' : f.kind === 'leiter' ? 'step' : f.kind === 'jagd' ? 'pos' : 'duel'});
    return h;
  };

  // ----- Vor und nach dem Spiel -------------------------------------------------------

  function lobby() {
    const m = state.me;
    return (m ? `<h1>Hallo ${esc(m.name)}!</h1><p>Du bist dabei. Der Quizmaster startet das Spiel am Fernseher.</p>`
      : '<p class="note">Verbinde …</p>')
      + `<h3>Im Raum (${state.players.length})</h3><div class="line">${state.players.map((p) => SK.chip(p)).join('')}</div>`;
  }

  /** Der Rückblick auf das beendete Spiel, mit der eigenen Bilanz. */
  function recap(r) {
    const my = me().name || '';
    const list = (r.entrants || []).slice().sort((a, b) => a.place - b.place);
    let h = `<section class="panel"><h2>Rückblick: ${esc(r.name)}</h2><ol class="scores">`;
    list.forEach((e) => {
      const names = e.names || [];
      h += `<li class="${names.indexOf(my) >= 0 ? 'mark' : ''}"><span class="pl">${e.place}.</span>${SK.chip(e)}`
        + `${e.team ? `<small>${names.map(esc).join(' & ')}</small>` : ''}<b class="pt">${esc(e.score || e.value)}</b></li>`;
    });
    h += '</ol>';
    (r.awards || []).forEach((a) => {
      h += `<p>🏅 <b>${esc(a.title)}</b>: ${esc(a.name)} – ${esc(a.text)}</p>`;
    });
    const c = r.careers && r.careers[my.trim().toLowerCase()];
    if (c) {
      h += `<p class="note">Deine Bilanz bisher: ${SK.count(c.games || 0, 'Spiel', 'Spiele')}, `
        + `${SK.count(c.wins || 0, 'Sieg', 'Siege')}${c.right ? ', ' + SK.count(c.right, 'richtige Antwort', 'richtige Antworten') : ''}</p>`;
    }
    return h + '</section>';
  }

  // ----- Zeichnen ---------------------------------------------------------------------

  function screen() {
    if (state.removed) return 'gone';
    if (state.me || (profile && (!fromServer || rejoining))) return 'play';
    return 'join';
  }

  function render() {
    const s = screen();
    const g = state.game;
    $('join').classList.toggle('hidden', s !== 'join');
    $('gone').classList.toggle('hidden', s !== 'gone');
    $('play').classList.toggle('hidden', s !== 'play');
    $('bar').innerHTML = (state.me ? SK.chip(state.me) : '')
      + `<span class="mode">${g && s === 'play' ? esc(MODES[g.mode] || g.mode) : ''}</span>`;
    if (s === 'join') {
      if (!$('avatars').firstChild) pickers();
      $('here').innerHTML = state.players.length
        ? `<h3>Schon da</h3><div class="line">${state.players.map((p) => SK.chip(p)).join('')}</div>` : '';
    }
    if (s !== 'play') return;

    out = {type: null, map: null, after: ''};
    let h = (state.message ? `<p class="message">${esc(state.message)}</p>` : '')
      + (g ? pause(g) + (VIEWS[g.mode] ? VIEWS[g.mode](g) : '') : lobby());
    if (state.recap) out.after += recap(state.recap);
    $('view').innerHTML = h;
    $('after').innerHTML = out.after;

    const map = $('map');
    map.classList.toggle('hidden', !(out.map && window.Karte));
    if (out.map && window.Karte) Karte.draw(map, out.map, {phone: true, send: (action, data) => act(action, data)});

    // Das Eingabefeld bleibt stehen, solange dieselbe Frage läuft: Text und Fokus gehen nicht verloren.
    $('type').classList.toggle('hidden', !out.type);
    if (out.type && out.type.key !== typeKey) $('text').value = '';
    typeKey = out.type ? out.type.key : null;
    $('alt').classList.toggle('hidden', !(out.type && out.type.alt));
    $('alt').textContent = out.type && out.type.alt ? out.type.alt.label : '';
  }

  // ----- Beitreten --------------------------------------------------------------------

  function pickers() {
    if (color < 0) {
      const used = state.players.map((p) => p.color);
      color = 0;
      while (color < SK.COLORS.length - 1 && used.indexOf(color) >= 0) color++;
    }
    $('avatars').innerHTML = SK.AVATARS.map((a) => `<button type="button" data-avatar="${esc(a)}"`
      + `${a === avatar ? ' class="on"' : ''}>${esc(a)}</button>`).join('');
    $('colors').innerHTML = SK.COLORS.map((c, i) => `<button type="button" data-color="${i}" style="background:${c}"`
      + `${i === color ? ' class="on"' : ''}></button>`).join('');
    $('name').value = profile ? profile.name : '';
  }

  document.addEventListener('click', (e) => {
    const b = e.target.closest('button');
    if (!b || b.disabled) return;
    if (b.hasAttribute('data-act')) act(b.getAttribute('data-act'), JSON.parse(b.getAttribute('data-arg')));
    if (b.hasAttribute('data-avatar')) avatar = b.getAttribute('data-avatar');
    if (b.hasAttribute('data-color')) color = Number(b.getAttribute('data-color'));
    if (b.hasAttribute('data-avatar') || b.hasAttribute('data-color')) {
      const all = b.parentNode.children;
      for (let i = 0; i < all.length; i++) all[i].classList.toggle('on', all[i] === b);
    }
  });

  $('go').onclick = () => join({name: $('name').value, avatar: avatar, color: color});
  $('name').onkeydown = (e) => { if (e.key === 'Enter') $('go').click(); };

  $('type').onsubmit = async (e) => {
    e.preventDefault();
    if (await act('answer', {text: $('text').value})) $('text').value = '';
  };
  $('alt').onclick = () => { if (out.type && out.type.alt) act(out.type.alt.action); };

  render();
})();
