// 控制台公共方法：POST JSON 到 /system/<console>/<operation>
function post(url, body) {
    return fetch(url, {method: 'POST', headers: {'Content-Type': 'application/json'}, body: JSON.stringify(body || {})})
        .then(function (r) { return r.text(); })
        .then(function (t) { return t ? JSON.parse(t) : null; });
}
function esc(v) {
    return v === null || v === undefined ? '' : String(v).replace(/[&<>"']/g, function (c) {
        return {'&': '&amp;', '<': '&lt;', '>': '&gt;', '"': '&quot;', "'": '&#39;'}[c];
    });
}
// 对象数组渲染为表格
function table(rows) {
    if (!rows || !rows.length) return '<p>无数据</p>';
    var cols = [];
    rows.forEach(function (r) { Object.keys(r).forEach(function (k) { if (cols.indexOf(k) < 0) cols.push(k); }); });
    var h = '<table border="1" cellspacing="0" cellpadding="3"><tr>' + cols.map(function (c) { return '<th>' + esc(c) + '</th>'; }).join('') + '</tr>';
    rows.forEach(function (r) {
        h += '<tr>' + cols.map(function (c) { var v = r[c]; return '<td>' + esc(typeof v === 'object' && v !== null ? JSON.stringify(v) : v) + '</td>'; }).join('') + '</tr>';
    });
    return h + '</table>';
}
function show(id, data) {
    var el = document.getElementById(id);
    el.innerHTML = Array.isArray(data) ? table(data) : '<pre>' + esc(JSON.stringify(data, null, 2)) + '</pre>';
}
function val(id) { return document.getElementById(id).value; }
