/*
 * Schlaukopf – die Karte für Punktlandung (wo-war-das), auf Handy und Fernseher.
 *
 * Karte.draw(el, game, opts)
 *   el   – Behälter; karte.js gehört sein Inhalt. Bei jedem neuen Stand wieder mit demselben el
 *          aufrufen: solange game.question.id gleich bleibt, bleiben Zoom, Ausschnitt und ein
 *          eben getippter Punkt erhalten; mit einer neuen Frage wird die Karte neu aufgebaut.
 *          Die Karte nimmt die volle Breite von el; hat el eine feste Höhe, passt sie hinein.
 *   game – der Stand von wo-war-das, wie WhereWasIt.state ihn liefert (phase, question mit
 *          map und projection, mine, tips, revealMs, revealLeft …).
 *   opts – {phone: true|false, send: function (action, data)}.
 *          Handy: Tippen setzt den Tipp und ruft opts.send('aim', {x, y}), der Knopf
 *          „Festlegen“ ruft opts.send('lock', {x, y}); beides nur, solange getippt wird.
 *          Zoom mit + und − oder zwei Fingern bis projection.maxZoom, Verschieben mit einem Finger.
 *          Fernseher: die Karte; ab der Auflösung der Ort, jeder Tipp mit Linie zum nächsten
 *          Punkt, Name, km und Punkten sowie der Umriss des gesuchten Landes (laender.json).
 *
 * Alles in Kartenpixeln wie GeoMap: 1000 breit, y nach unten, Höhe aus question.projection.
 * Die Umrisse liegen als Länge/Breite vor und werden mit den Zahlen des Servers projiziert.
 */
(function () {
  'use strict';

  const NS = 'http://www.w3.org/2000/svg';
  const RAD = Math.PI / 180;
  const W = 1000;

  const CSS = `
.karte { display: flex; flex-direction: column; height: 100%; }
.karte .kbox { flex: 1 1 auto; min-height: 0; }
.karte.tv .kbox { height: 100%; }
.karte svg { display: block; width: 100%; height: auto; max-height: 100%; touch-action: none;
  user-select: none; -webkit-user-select: none; }
.karte .meer { fill: #1b2560; }
.karte .land path { fill: #56639f; stroke: #0D1030; stroke-width: 0.8px; stroke-linejoin: round;
  vector-effect: non-scaling-stroke; }
.karte .land path.hell { fill: #8491cc; }
.karte .umriss { fill: rgba(255, 201, 60, 0.3); stroke: #FFC93C; stroke-width: 2px; fill-rule: evenodd;
  vector-effect: non-scaling-stroke; }
.karte .linie { stroke-width: 2px; stroke-dasharray: 6 4; vector-effect: non-scaling-stroke; }
.karte text { font-family: "Nunito", system-ui, sans-serif; font-weight: 800; fill: #fff;
  paint-order: stroke; stroke: #0D1030; stroke-linejoin: round; }
.karte .kbar { flex: none; display: flex; gap: 0.5em; padding-top: 0.5em; }
.karte .kbar button { font-size: 1.2em; }
.karte .kbar .ghost { width: 2.6em; padding: 0; }
.karte .kbar .fest { flex: 1; }
.karte .neu { animation: karteNeu 0.6s ease-out both; }
@keyframes karteNeu { from { opacity: 0; } to { opacity: 1; } }
`;

  const Karte = window.Karte = {};

  // ----- Daten ----------------------------------------------------------------------

  const files = {};

  /** Lädt eine Kartendatei einmal; nach einem Fehler beim nächsten Mal neu. */
  function load(name) {
    if (!files[name]) {
      files[name] = fetch(`/karte/${name}.json`).then((r) => {
        if (!r.ok) throw new Error(r.status);
        return r.json();
      });
      files[name].catch(() => { delete files[name]; });
    }
    return files[name];
  }

  /** Die Projektion der Frage: (lon, lat) → [x, y] in Kartenpixeln, mit GeoMap.params(). */
  function projection(q) {
    const p = q.projection.params;
    if (q.map === 'welt') {
      // Miller: [scale, topY]
      const miller = (lat) => 1.25 * Math.log(Math.tan(Math.PI / 4 + 0.4 * lat * RAD));
      return (lon, lat) => [(lon * RAD + Math.PI) * p[0], (p[1] - miller(lat)) * p[0]];
    }
    if (q.map === 'europa') {
      // Lambert flächentreu: [lon0, lat0, xMin, yMax, scale]
      const p0 = p[1] * RAD;
      return (lon, lat) => {
        const lam = (lon - p[0]) * RAD, phi = lat * RAD;
        const k = Math.sqrt(2 / (1 + Math.sin(p0) * Math.sin(phi)
          + Math.cos(p0) * Math.cos(phi) * Math.cos(lam)));
        const x = k * Math.cos(phi) * Math.sin(lam);
        const y = k * (Math.cos(p0) * Math.sin(phi) - Math.sin(p0) * Math.cos(phi) * Math.cos(lam));
        return [(x - p[2]) * p[4], (p[3] - y) * p[4]];
      };
    }
    // Deutschland: [cosLat, lonMin, latMax, scale]
    return (lon, lat) => [(lon - p[1]) * p[0] * p[3], (p[2] - lat) * p[3]];
  }

  const r1 = (v) => Math.round(v * 10) / 10;

  /** Pfad aus Ringen; flach = [lon, lat, lon, lat, …], sonst [[lon, lat], …]. */
  function path(rings, proj, flat) {
    let d = '';
    rings.forEach((ring) => {
      const n = flat ? ring.length / 2 : ring.length;
      for (let i = 0; i < n; i++) {
        const xy = flat ? proj(ring[2 * i], ring[2 * i + 1]) : proj(ring[i][0], ring[i][1]);
        d += `${i ? 'L' : 'M'}${r1(xy[0])} ${r1(xy[1])}`;
      }
      d += 'Z';
    });
    return d;
  }

  function svg(tag, attrs, parent) {
    const e = document.createElementNS(NS, tag);
    Object.keys(attrs || {}).forEach((a) => e.setAttribute(a, attrs[a]));
    if (parent) parent.appendChild(e);
    return e;
  }

  // ----- Aufbau ---------------------------------------------------------------------

  let builds = 0;

  function build(el, q, opts) {
    if (!document.getElementById('karte-css')) {
      const style = document.createElement('style');
      style.id = 'karte-css';
      style.textContent = CSS;
      document.head.appendChild(style);
    }
    const H = q.projection.height;
    const k = {qid: q.id, phone: !!opts.phone, H: H, max: Math.max(1, q.projection.maxZoom || 1),
      view: {x: 0, y: 0, z: 1}, aim: null, sending: false, proj: projection(q), pointers: {}};
    el.innerHTML = '';
    k.root = document.createElement('div');
    k.root.className = `karte ${k.phone ? 'phone' : 'tv'}`;
    const box = document.createElement('div');
    box.className = 'kbox';
    k.root.appendChild(box);
    k.svg = svg('svg', {viewBox: `0 0 ${W} ${r1(H)}`, preserveAspectRatio: 'xMidYMid meet'}, box);
    // Was über den Kartenrand ragt (Linien, Umrisse), wird abgeschnitten.
    const clip = `karte-rand-${++builds}`;
    svg('rect', {x: 0, y: 0, width: W, height: r1(H)}, svg('clipPath', {id: clip}, svg('defs', {}, k.svg)));
    const all = svg('g', {'clip-path': `url(#${clip})`}, k.svg);
    svg('rect', {class: 'meer', x: 0, y: 0, width: W, height: r1(H)}, all);
    k.land = svg('g', {class: 'land'}, all);
    k.top = svg('g', {}, all);
    el.appendChild(k.root);
    el._karte = k;
    // Marker und Schrift haben eine feste Bildschirmgröße: bei neuer Größe neu zeichnen.
    if (window.ResizeObserver) new ResizeObserver(() => { if (k.game) overlay(k); }).observe(k.svg);

    load(q.map).then((data) => {
      Object.keys(data).forEach((code) => {
        svg('path', {d: path(data[code], k.proj, true),
          class: q.map === 'deutschland' && code === 'DEU' ? 'hell' : ''}, k.land);
      });
    }).catch(() => {});

    if (k.phone) {
      k.bar = document.createElement('div');
      k.bar.className = 'kbar';
      k.bar.innerHTML = '<button type="button" class="ghost">−</button>'
        + '<button type="button" class="fest">Festlegen</button><button type="button" class="ghost">+</button>';
      k.lock = k.bar.children[1];
      k.bar.children[0].onclick = () => zoomBy(k, 0.5);
      k.bar.children[2].onclick = () => zoomBy(k, 2);
      k.lock.onclick = () => {
        const at = current(k);
        if (!at || !open(k)) return;
        k.sending = true;
        k.lock.disabled = true;
        k.opts.send('lock', {x: at.x, y: at.y});
      };
      k.root.appendChild(k.bar);
      touch(k);
    }
    return k;
  }

  /** Nimmt das Handy gerade Tipps an? Wie WhereWasIt.tip: nur beim Tippen, ohne Pause. */
  function open(k) {
    const g = k.game;
    return g.phase === 'GUESS' && !g.paused && !(g.mine && g.mine.locked);
  }

  /** Der eigene Punkt: der eben getippte, sonst der vom Server. */
  function current(k) {
    const mine = k.game.mine;
    if (mine && mine.locked) return mine;
    return k.aim || mine || null;
  }

  // ----- Zoom und Ausschnitt --------------------------------------------------------

  function setView(k, x, y, z) {
    z = Math.max(1, Math.min(k.max, z));
    const w = W / z, h = k.H / z;
    k.view = {x: Math.max(0, Math.min(W - w, x)), y: Math.max(0, Math.min(k.H - h, y)), z: z};
    k.svg.setAttribute('viewBox', `${r1(k.view.x)} ${r1(k.view.y)} ${r1(w)} ${r1(h)}`);
  }

  /** Zoomt um den Kartenpunkt p (Vorgabe: Mitte des Ausschnitts), der an seiner Stelle bleibt. */
  function zoomAt(k, z, p) {
    const v = k.view, w = W / v.z, h = k.H / v.z;
    p = p || {x: v.x + w / 2, y: v.y + h / 2};
    z = Math.max(1, Math.min(k.max, z));
    const fx = (p.x - v.x) / w, fy = (p.y - v.y) / h;
    setView(k, p.x - fx * W / z, p.y - fy * k.H / z, z);
    overlay(k);
  }

  function zoomBy(k, f) {
    zoomAt(k, k.view.z * f);
  }

  /** Bildschirmpunkt → Kartenpixel. */
  function mapPoint(k, cx, cy) {
    const m = k.svg.getScreenCTM();
    if (!m) return null;
    const pt = k.svg.createSVGPoint();
    pt.x = cx;
    pt.y = cy;
    const r = pt.matrixTransform(m.inverse());
    return {x: r.x, y: r.y};
  }

  /** Kartenpixel je Bildschirmpixel im jetzigen Ausschnitt. */
  function unit(k) {
    const r = k.svg.getBoundingClientRect();
    const w = W / k.view.z, h = k.H / k.view.z;
    if (!r.width || !r.height) return w / 400;
    return 1 / Math.min(r.width / w, r.height / h);
  }

  /** Finger und Maus: ein Tipp setzt den Punkt, Ziehen verschiebt, zwei Finger zoomen. */
  function touch(k) {
    const ps = k.pointers;
    const mid = () => {
      const list = Object.keys(ps).map((id) => ps[id]);
      let x = 0, y = 0;
      list.forEach((p) => { x += p.x; y += p.y; });
      const d = list.length > 1 ? Math.hypot(list[0].x - list[1].x, list[0].y - list[1].y) : 0;
      return {x: x / list.length, y: y / list.length, d: d, n: list.length};
    };
    let last = null, tap = false;
    k.svg.addEventListener('pointerdown', (e) => {
      if (!Object.keys(ps).length) {
        tap = true;
        k.start = {x: e.clientX, y: e.clientY};
      } else {
        tap = false;
      }
      ps[e.pointerId] = {x: e.clientX, y: e.clientY};
      try {
        k.svg.setPointerCapture(e.pointerId);
      } catch (err) { /* ohne Capture geht es auch */ }
      last = mid();
      e.preventDefault();
    });
    k.svg.addEventListener('pointermove', (e) => {
      if (!ps[e.pointerId]) return;
      ps[e.pointerId] = {x: e.clientX, y: e.clientY};
      if (tap && Math.hypot(e.clientX - k.start.x, e.clientY - k.start.y) < 10) return;
      tap = false;
      const now = mid();
      if (now.n > 1 && last.n > 1 && last.d > 0) {
        zoomAt(k, k.view.z * now.d / last.d, mapPoint(k, now.x, now.y));
      }
      if (now.n === last.n) {
        const u = unit(k);
        setView(k, k.view.x - (now.x - last.x) * u, k.view.y - (now.y - last.y) * u, k.view.z);
      }
      last = now;
    });
    const up = (e) => {
      if (!ps[e.pointerId]) return;
      delete ps[e.pointerId];
      last = Object.keys(ps).length ? mid() : null;
      if (e.type === 'pointerup' && tap && !last) aim(k, e.clientX, e.clientY);
      tap = false;
    };
    k.svg.addEventListener('pointerup', up);
    k.svg.addEventListener('pointercancel', up);
  }

  function aim(k, cx, cy) {
    if (!open(k)) return;
    const p = mapPoint(k, cx, cy);
    if (!p) return;
    k.aim = {x: Math.max(0, Math.min(W, p.x)), y: Math.max(0, Math.min(k.H, p.y))};
    k.opts.send('aim', {x: k.aim.x, y: k.aim.y});
    update(k);
  }

  // ----- Zeichnen -------------------------------------------------------------------

  function kmText(km) {
    if (km < 10) return `${km === 0 ? '0' : km.toFixed(1).replace('.', ',')} km`;
    return `${String(Math.round(km)).replace(/\B(?=(\d{3})+(?!\d))/g, '.')} km`;
  }

  /** Marker, Linien und Beschriftung; neu bei jedem Stand und jedem Zoom. */
  function overlay(k) {
    const g = k.game, q = g.question, top = k.top;
    const u = unit(k), px = (n) => r1(n * u);
    while (top.firstChild) top.removeChild(top.firstChild);
    // Die Auflösung läuft revealMs lang; was schon dran war, steht gleich da.
    const reveal = (g.phase === 'REVEAL' || g.phase === 'OVER') && q.x !== undefined;
    const elapsed = g.revealLeft > 0 ? g.revealMs - g.revealLeft + Date.now() - k.drawnAt : Infinity;
    const at = (node, ms) => {
      if (ms > elapsed) {
        node.setAttribute('class', `${node.getAttribute('class') || ''} neu`);
        node.style.animationDelay = `${ms - elapsed}ms`;
      }
      return node;
    };
    if (reveal) {
      if (q.code) {
        const outline = svg('path', {class: 'umriss'}, top);
        load('laender').then((data) => {
          if (data.laender[q.code]) outline.setAttribute('d', path(data.laender[q.code], k.proj, false));
        }).catch(() => {});
      }
      const tips = (g.tips || []).slice().sort((a, b) => b.km - a.km);
      const step = tips.length ? Math.min(800, g.revealMs * 0.5 / tips.length) : 0;
      const size = k.phone ? 12 : 17;
      // Linien unten, darüber die Schrift, oben die Punkte: kein Punkt verschwindet unter Schrift.
      const layers = [svg('g', {}, top), svg('g', {}, top), svg('g', {}, top)];
      tips.forEach((t, i) => {
        const c = SK.color(t.color), ms = 1200 + i * step;
        const line = at(svg('line', {class: 'linie', x1: t.x, y1: t.y, x2: t.nx, y2: t.ny, stroke: c}, layers[0]), ms);
        const label = at(svg('text', {x: r1(t.x + px(11)), y: r1(t.y + px(size * 0.35)),
          'font-size': px(size), 'stroke-width': px(4)}, layers[1]), ms);
        label.textContent = `${t.name} · ${kmText(t.km)} · +${t.points}`;
        const wide = px(size * 0.55 * label.textContent.length);
        if (t.x + px(11) + wide > k.view.x + W / k.view.z) {
          // Links vom Punkt; passt sie auch dort nicht, unter dem Punkt ab dem linken Rand.
          const under = t.x - px(11) - wide < k.view.x;
          label.setAttribute('x', r1(under ? k.view.x + px(4) : t.x - px(11)));
          if (under) label.setAttribute('y', r1(t.y + px(9 + size)));
          else label.setAttribute('text-anchor', 'end');
        }
        const dot = at(svg('circle', {cx: t.x, cy: t.y, r: px(7), fill: c, stroke: '#0D1030',
          'stroke-width': px(2)}, layers[2]), ms);
        // Im Team zählt nur der beste Tipp; die anderen blass.
        if (g.teams && !t.best) [line, label, dot].forEach((e) => e.setAttribute('opacity', 0.55));
      });
      const place = at(svg('g', {}, top), 300);
      svg('circle', {cx: q.x, cy: q.y, r: px(12), fill: 'none', stroke: '#FFC93C', 'stroke-width': px(3)}, place);
      svg('circle', {cx: q.x, cy: q.y, r: px(5), fill: '#FFC93C'}, place);
    }
    const me = k.phone ? current(k) : null;
    if (me) {
      // Der eigene Punkt: ein Fadenkreuz, festgelegt gefüllt.
      const grp = svg('g', {}, top);
      const locked = !!(g.mine && g.mine.locked);
      svg('circle', {cx: me.x, cy: me.y, r: px(10), fill: locked ? '#FFC93C' : 'rgba(255,201,60,0.25)',
        stroke: '#fff', 'stroke-width': px(2.5)}, grp);
      if (!locked) {
        const a = px(16), b = px(5);
        svg('path', {d: `M${me.x - a} ${me.y}h${a - b}M${me.x + b} ${me.y}h${a - b}`
          + `M${me.x} ${me.y - a}v${a - b}M${me.x} ${me.y + b}v${a - b}`,
        stroke: '#fff', 'stroke-width': px(2)}, grp);
      }
    }
  }

  function update(k) {
    const g = k.game;
    if (g.phase !== 'GUESS') k.aim = null;
    if (k.phone) {
      // Festlegen steht nur da, solange noch getippt wird; der Zoom bleibt.
      k.lock.style.visibility = g.phase === 'GUESS' && !(g.mine && g.mine.locked) ? '' : 'hidden';
      k.lock.disabled = k.sending || !open(k) || !current(k);
    }
    overlay(k);
  }

  /** Siehe oben. */
  Karte.draw = function (el, game, opts) {
    opts = opts || {};
    const q = game && game.question;
    if (!q || !q.projection) {
      el.innerHTML = '';
      el._karte = null;
      return;
    }
    let k = el._karte;
    if (!k || k.qid !== q.id || k.phone !== !!opts.phone || !el.contains(k.root)) k = build(el, q, opts);
    else k.sending = false;
    k.game = game;
    k.opts = opts;
    k.drawnAt = Date.now();
    update(k);
  };
})();
